package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.Font;
import com.dorbeno.j2me.lib.gfx.ScaledCanvas;
import com.dorbeno.j2me.lib.gfx.Sprite;
import com.dorbeno.j2me.lib.gfx.SpriteSheet;
import com.dorbeno.j2me.lib.gui.control.ControlListener;
import com.dorbeno.j2me.lib.gui.control.MenuItem;
import com.dorbeno.j2me.lib.gui.image.TextLabel;
import com.dorbeno.j2me.lib.gui.layout.InputState;
import com.dorbeno.j2me.lib.gui.layout.LayoutFonts;
import com.dorbeno.j2me.lib.gui.layout.MenuLayout;
import com.dorbeno.j2me.lib.snd.Sound;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.util.StringTable;

/**
 * Main gameplay screen for the darts game.
 */
public class GameScreen extends InputState
        implements ControlListener {

    /** Current stage of the screen's state machine. */
    public int stage = -1;

    public int duration = 0;

    /**
     * When 1, the pause toggle in {@link #update()} acts on {@link #playerOne}.
     */
    public static int elapsedFrames = 0;

    /** Toggled by the player; while set, the game update is skipped. */
    public boolean backgroundLoaded = false;

    /** When true the in-game menu is shown while paused. */
    public boolean paused2 = false;

    public static Font rectTop = new Font(0, 0, 0, 0);

    public static Font rectBottom = new Font(0, 0, 0, 0);

    public static Font hitRect = new Font(0, 0, 0, 0);

    public static Font boardArea = new Font(0, 0, 0, 0);

    /** Layout of the pause menu. */
    public static MenuLayout layoutHelper = new MenuLayout();

    /** Title of the pause menu. */
    public static MenuItem buttonBack = new MenuItem(false);

    /** Pause menu entry hidden while cheats are enabled. */
    public static MenuItem boldLabel = new MenuItem(true);

    public static MenuItem buttonOptions = new MenuItem(true);

    /** Pause menu entry shown only outside the active game stage. */
    public static MenuItem buttonExit = new MenuItem(true);

    public static MenuItem buttonHelp = new MenuItem(true);

    /** Layout of the in-game menu. */
    public static MenuLayout layoutBoard = new MenuLayout();

    public static MenuItem buttonScoreBack = new MenuItem(false);

    public static MenuItem buttonScoreNext = new MenuItem(true);

    public static MenuItem buttonScoreHome = new MenuItem(true);

    public static MenuLayout layoutMenu = new MenuLayout();

    public static MenuItem buttonMenuBack = new MenuItem(false);

    public static MenuItem buttonMenuUp = new MenuItem(true);

    public static MenuItem buttonMenuDown = new MenuItem(true);

    /** Layout of the cheat menu. */
    public static MenuLayout cheatMenuLayout = new MenuLayout();

    /** Title of the cheat menu. */
    public static MenuItem buttonPlayerBack = new MenuItem(false);

    /** "Toggle FPS" cheat entry. */
    public static MenuItem buttonPlayerUp = new MenuItem(true);

    /** "Win leg" cheat entry. */
    public static MenuItem buttonPlayerDown = new MenuItem(true);

    /** "Win set" cheat entry. */
    public static MenuItem buttonPlayerOk = new MenuItem(true);

    /** "Win match" cheat entry. */
    public static MenuItem buttonPlayerAdd = new MenuItem(true);

    /** "Unlock all tournaments" cheat entry. */
    public static MenuItem buttonPlayerRemove = new MenuItem(true);

    /** Names of all players; also used to build their sprite sheet paths. */
    public static String[] displayNames = null;

    /**
     * Player indices of the seated players: [0] = local player, [1] = opponent.
     */
    public static int[] indices = new int[4];

    /**
     * Cleared for all four seats by every new game.
     */
    public static int[] scores = new int[4];

    public static int[] flags = new int[4];

    /**
     * Read by canOpenMenu: while stage is 7 and phase is 1, the menu cannot open.
     */
    public int phase;

    public BaseDarts playerOne;

    public BaseDarts playerTwo;

    /**
     * False only for game mode 1, which plays through the tournament draw.
     */
    public boolean freshGameRules;

    /** Number of players in the match; values below 2 count as 2. */
    public static int currentTurn;

    /** Tournament round passed to {@link #assignSlots(int)}. */
    public static int drawPhase;

    /**
     * Reset to 0 by every new game.
     */
    public static int currentRound;

    public static int modeFlag;

    public static SpriteSheet backgroundAnim;

    public static SpriteSheet imageBackground;

    public static SpriteSheet boardAnim;

    public static SpriteSheet arrowAnim;

    public static SpriteSheet imageMatchup;

    /** One sprite sheet per seated player. */
    public static SpriteSheet[] playerAnims = new SpriteSheet[4];

    public static SpriteSheet dartboardAnim;

    public static SpriteSheet fadesSheet;

    /** Per-player "face-celebration" sprites. */
    public static Sprite[] leftFrames = new Sprite[4];

    /** Per-player "face-neutral" sprites. */
    public static Sprite[] centerFrames = new Sprite[4];

    /** Per-player "face-glance" sprites. */
    public static Sprite[] centerHitFrames = new Sprite[4];

    public static Sprite bonusAnim;

    public static Sprite pubBackgroundSprite;

    /** Background sprite chosen in {@link #selectBackground()}. */
    private static Sprite activeBackground;

    /** When set, the next new game keeps the current draw instead of building one. */
    private boolean boardPreshuffled = false;

    /** Number of slots in the first tournament round. */
    static int boardSlots = 8;

    /** Slot of the local player in the first round. */
    static int firstPlayerId = GameScreen.indices[0];

    /** Slot paired with {@link #firstPlayerId} (0 with 1, 2 with 3, ...). */
    static int pairedSlot = 0;

    /** Draw being built for the current round. */
    static int[] pendingKeys = null;

    /** Draw of the first round. */
    static int[] firstRoundIds = new int[8];

    /** Draw of the second round. */
    static int[] keyTimes = new int[4];

    /** Draw of the final. */
    static int[] keyCounts = new int[2];

    /**
     * Builds the pause, in-game and cheat menus.
     */
    public static final void initStrings() {
        buttonBack.label = new TextLabel(LayoutFonts.titleFont,
                "" + StringTable.get(166) + "");
        buttonOptions.label = new TextLabel(LayoutFonts.itemFont,
                "" + StringTable.get(167) + "");
        buttonExit.label = new TextLabel(LayoutFonts.itemFont,
                "" + StringTable.get(168) + "");
        buttonHelp.label = new TextLabel(LayoutFonts.itemFont,
                "" + StringTable.get(169) + "");
        boldLabel.label = new TextLabel(LayoutFonts.itemFont,
                "" + StringTable.get(170) + "");

        layoutHelper.bounds.width = (short) ScaledCanvas.screenWidth;
        layoutHelper.bounds.x = 0;
        // Seven item rows plus the title row; the menu is centred vertically, e.g. screen height
        // 320 and menu height 100 give y = 110.
        layoutHelper.bounds.height = (short) ((LayoutFonts.itemFont.getHeight()
                * 7)
                + LayoutFonts.titleFont.getHeight());
        layoutHelper.bounds.y = (short) ((ScaledCanvas.screenHeight
                - layoutHelper.bounds.height) >> 1);

        layoutHelper.clear();
        layoutHelper.add(buttonBack);
        layoutHelper.add(buttonOptions);
        layoutHelper.add(buttonExit);
        layoutHelper.add(buttonHelp);
        layoutHelper.add(boldLabel);

        // The help entry is added but stays hidden.
        buttonHelp.visible = false;

        layoutHelper.refresh();
        layoutHelper.pack();

        buttonScoreBack.label = new TextLabel(LayoutFonts.titleFont,
                "" + StringTable.get(173) + "");
        buttonScoreNext.label = new TextLabel(LayoutFonts.itemFont,
                "" + StringTable.get(174) + "");
        buttonScoreHome.label = new TextLabel(LayoutFonts.itemFont,
                "" + StringTable.get(175) + "");

        layoutBoard.clear();
        layoutBoard.add(buttonScoreBack);
        layoutBoard.add(buttonScoreNext);
        layoutBoard.add(buttonScoreHome);

        layoutBoard.bounds.width = (short) ScaledCanvas.screenWidth;
        layoutBoard.bounds.x = 0;
        // Four item rows plus the title row, centred the same way as the pause menu.
        layoutBoard.bounds.height = (short) ((LayoutFonts.itemFont.getHeight()
                * 4)
                + LayoutFonts.titleFont.getHeight());
        layoutBoard.bounds.y = (short) ((ScaledCanvas.screenHeight
                - layoutBoard.bounds.height) >> 1);
        layoutBoard.refresh();
        layoutBoard.pack();

        buttonMenuBack.label = new TextLabel(LayoutFonts.titleFont,
                "" + StringTable.get(9) + "");
        buttonMenuUp.label = new TextLabel(LayoutFonts.itemFont,
                "" + StringTable.get(174) + "");
        buttonMenuDown.label = new TextLabel(LayoutFonts.itemFont,
                "" + StringTable.get(175) + "");

        layoutMenu.clear();
        layoutMenu.add(buttonMenuBack);
        layoutMenu.add(buttonMenuUp);
        layoutMenu.add(buttonMenuDown);

        layoutMenu.bounds.width = (short) ScaledCanvas.screenWidth;
        layoutMenu.bounds.x = 0;
        layoutMenu.bounds.height = (short) ((LayoutFonts.itemFont.getHeight()
                * 4)
                + LayoutFonts.titleFont.getHeight());
        layoutMenu.bounds.y = (short) ((ScaledCanvas.screenHeight
                - layoutMenu.bounds.height) >> 1);
        layoutMenu.refresh();
        layoutMenu.pack();

        buttonPlayerBack.label = new TextLabel(LayoutFonts.titleFont,
                "CHEATS");
        buttonPlayerUp.label = new TextLabel(LayoutFonts.itemFont,
                "TOGGLE FPS");
        buttonPlayerDown.label = new TextLabel(LayoutFonts.itemFont,
                "WIN LEG");
        buttonPlayerOk.label = new TextLabel(LayoutFonts.itemFont,
                "WIN SET");
        buttonPlayerAdd.label = new TextLabel(LayoutFonts.itemFont,
                "WIN MATCH");
        buttonPlayerRemove.label = new TextLabel(
                LayoutFonts.itemFont, "UNLOCK ALL TOURNAMENTS");

        cheatMenuLayout.clear();
        cheatMenuLayout.add(buttonPlayerBack);
        cheatMenuLayout.add(buttonPlayerUp);
        cheatMenuLayout.add(buttonPlayerDown);
        cheatMenuLayout.add(buttonPlayerOk);
        cheatMenuLayout.add(buttonPlayerAdd);
        cheatMenuLayout.add(buttonPlayerRemove);

        cheatMenuLayout.bounds.width = (short) ScaledCanvas.screenWidth;
        cheatMenuLayout.bounds.x = 0;
        // Eleven item rows plus the title row, for the five cheat entries.
        cheatMenuLayout.bounds.height = (short) ((LayoutFonts.itemFont.getHeight()
                * 11)
                + LayoutFonts.titleFont.getHeight());
        cheatMenuLayout.bounds.y = (short) ((ScaledCanvas.screenHeight
                - cheatMenuLayout.bounds.height) >> 1);
        cheatMenuLayout.refresh();
        cheatMenuLayout.pack();
    }

    /**
     * Creates the game mode controllers for the selected mode and resets the
     * match state.
     * 
     * @param turn
     *                  The number of players in the match.
     */
    public final void startNewGame(int turn) {
        System.out.println("NEW GAME");

        // A game mode not listed here leaves the previous controllers and freshGameRules
        // unchanged.
        if (Player.gameMode == 0) {
            playerOne = new DefaultGameMode();
            playerTwo = new CountdownDarts();
            freshGameRules = true;
        } else if (Player.gameMode == 1) {
            playerOne = new DefaultGameMode();
            playerTwo = new CountdownDarts();
            freshGameRules = false;
        } else if (Player.gameMode == 6) {
            playerOne = new DefaultGameMode();
            playerTwo = new CountdownDarts();
            freshGameRules = true;
        } else if (Player.gameMode == 7) {
            playerOne = new DefaultGameMode();
            playerTwo = new CountdownDarts();
            freshGameRules = true;
        } else if (Player.gameMode == 2) {
            playerOne = new DefaultGameMode();
            playerTwo = new CricketGameMode();
            freshGameRules = true;
        } else if (Player.gameMode == 9) {
            playerOne = new DefaultGameMode();
            playerTwo = new AroundTheClockGameMode();
            freshGameRules = true;
        } else if (Player.gameMode == 3) {
            playerOne = new DefaultGameMode();
            playerTwo = new BullseyeGameMode();
            freshGameRules = true;
        } else if (Player.gameMode == 4) {
            playerOne = new DefaultGameMode();
            playerTwo = new CricketGame();
            freshGameRules = true;
        }

        backgroundLoaded = false;
        currentTurn = turn;
        currentRound = 0;
        modeFlag = 0;

        // Scores and flags for all four seats are cleared, whatever the player count.
        for (int i = 0; i < 4; i++) {
            scores[i] = 0;
            flags[i] = 0;
        }

        // The pause menu's exit entry stays hidden until the pause key reopens the menu outside
        // stage 4.
        buttonExit.visible = false;

        // Every mode except 1 goes straight to stage 3; mode 1 builds a tournament draw and goes
        // to stage 9.
        if (freshGameRules) {
            setState(3);
        } else {
            // A pre-built draw is used once; the flag is cleared so the next game builds a fresh
            // draw.
            if (!boardPreshuffled) {
                assignSlots(drawPhase);
            }
            boardPreshuffled = false;
            setState(9);
        }
        Application.runGc();
    }

    /**
     * Builds the tournament draw for the given round and sets the local
     * player's opponent in {@code indices[1]}.
     * 
     * @param mode
     *                  The round: 0 = first round, 1 = second round, 2 = final.
     */
    public final void assignSlots(int mode) {
        int[] available = {0, 0, 0, 0, 0, 0, 0, 0};
        int totalSlots = boardSlots;
        int count = totalSlots;
        int pairedIdx = 0;
        int[] keyMap = null;

        if (mode == 0) {
            for (int z = 0; z < firstRoundIds.length; z++) {
                firstRoundIds[z] = -1;
            }
            for (int z = 0; z < keyTimes.length; z++) {
                keyTimes[z] = -1;
            }
            for (int z = 0; z < keyCounts.length; z++) {
                keyCounts[z] = -1;
            }

            // Only the first round re-randomises the local player's slot and clears all three
            // round draws to -1; later rounds build on the stored draws.
            firstPlayerId = randomInRange(0, totalSlots - 1);

            // The opponent sits in the other half of the local player's pair, e.g. slot 5 pairs
            // with 4 and slot 2 with 3.
            int adj = firstPlayerId % 2;
            if (adj == 0) {
                pairedSlot = firstPlayerId + 1;
            } else {
                pairedSlot = firstPlayerId - 1;
            }
        }

        if (mode == 1) {
            count = 4;
        }
        if (mode == 2) {
            count = 2;
        }

        // The new draw has 8, 4 or 2 entries for modes 0, 1 and 2.
        pendingKeys = new int[count];

        if (mode == 0) {
            for (int z = 0; z < count; z++) {
                pendingKeys[z] = -1;
            }

            // The opponent's first draw starts at the local player's slot and runs to the last
            // slot; if it hits the local player's own index, it is redrawn from 0 up to that slot
            // until it differs.
            indices[1] = randomInRange(firstPlayerId, boardSlots - 1);
            while (indices[1] == indices[0]) {
                indices[1] = randomInRange(0, firstPlayerId);
            }

            pendingKeys[firstPlayerId] = indices[0];
            pendingKeys[pairedSlot] = indices[1];

            // Marks player indices, not slots, as taken, so every player index must be below 8,
            // the size of this array.
            available[indices[0]] = 1;
            available[indices[1]] = 1;

            // The remaining six slots get the six unclaimed players; each pick marks its player,
            // so no player is seated twice.
            for (int z = 0; z < count; z++) {
                if (pendingKeys[z] < 0) {
                    pendingKeys[z] = pickRandomFreeSlot(pendingKeys,
                            available);
                }
            }

            for (int z = 0; z < count; z++) {
                firstRoundIds[z] = pendingKeys[z];
            }
        } else if ((mode == 1) || (mode == 2)) {
            for (int z = 0; z < count; z++) {
                pendingKeys[z] = -1;
            }

            // Round 1 reduces the eight first-round slots to four; the final reduces the four
            // second-round slots to two, reading only keyMap[0..3].
            if (mode == 1) {
                keyMap = firstRoundIds;
            }
            if (mode == 2) {
                keyMap = keyTimes;
            }

            for (int z = 0; z < count; z++) {
                pendingKeys[z] = pickOpponentSlot(z, keyMap);
            }

            // The local player's opponent is the other half of their pair in the new draw, e.g.
            // local player at index 2 faces the player at index 3.
            for (int z = 0; z < count; z++) {
                if (pendingKeys[z] == indices[0]) {
                    int adj = z % 2;
                    if (adj == 0) {
                        indices[1] = pendingKeys[z + 1];
                    } else {
                        indices[1] = pendingKeys[z - 1];
                    }
                }
            }

            if (mode == 1) {
                for (int z = 0; z < count; z++) {
                    keyTimes[z] = pendingKeys[z];
                }
            }
            if (mode == 2) {
                for (int z = 0; z < count; z++) {
                    keyCounts[z] = pendingKeys[z];
                }
            }
        }
    }

    /**
     * Picks who advances from one pair of the previous round's draw: the local
     * player if they were in that pair, otherwise one of the pair at random.
     * 
     * @param index The slot (0-3) in the new draw.
     * @param keyMap The previous round's draw.
     * @return The chosen player, or -1 for an index outside 0-3.
     */
    public static final int pickOpponentSlot(int index, int[] keyMap) {
        int result = -1;

        switch (index) {
            case 0:
                // Pair n of the previous draw is keyMap[2n] and keyMap[2n + 1]; the local player
                // always advances from their pair.
                if ((keyMap[0] != indices[0]) && (keyMap[1] != indices[0])) {
                    result = keyMap[randomInRange(0, 1)];
                } else {
                    result = indices[0];
                }
                break;
            case 1:
                if ((keyMap[2] != indices[0]) && (keyMap[3] != indices[0])) {
                    result = keyMap[randomInRange(0, 1) + 2];
                } else {
                    result = indices[0];
                }
                break;
            case 2:
                if ((keyMap[4] != indices[0]) && (keyMap[5] != indices[0])) {
                    result = keyMap[randomInRange(0, 1) + 4];
                } else {
                    result = indices[0];
                }
                break;
            case 3:
                if ((keyMap[6] != indices[0]) && (keyMap[7] != indices[0])) {
                    result = keyMap[randomInRange(0, 1) + 6];
                } else {
                    result = indices[0];
                }
                break;
        }

        return result;
    }

    /**
     * Draws a random index that is not yet marked in {@code claimedIndices},
     * marks it and returns it.
     * 
     * @param pendingKeys The draw being built; its length bounds the index.
     * @param claimedIndices Entries set to 1 are already taken.
     * @return The chosen index.
     */
    public static final int pickRandomFreeSlot(int[] pendingKeys,
            int[] claimedIndices) {
        // At least one index below pendingKeys.length must be unmarked, otherwise this loop never
        // ends.
        int result = -1;

        while (result < 0) {
            result = randomInRange(0, pendingKeys.length - 1);
            if (claimedIndices[result] == 1) {
                result = -1;
            }
        }

        claimedIndices[result] = 1;

        return result;
    }

    /**
     * @return {@code true} if the screen is in stage 4.
     */
    public final boolean isInActiveGame() {
        if (stage == 4) {
            return true;
        }
        return false;
    }

    /**
     * @return {@code true} if the pause menu may be opened, {@code false} otherwise.
     */
    public final boolean canOpenMenu() {
        // Before the first game there is no controller, so the menu stays closed.
        if (playerTwo == null) {
            return false;
        }

        // In games with fresh rules, only controller state 5 blocks the menu; otherwise the stage
        // decides.
        if (freshGameRules) {
            if (playerTwo.state == 5) {
                return false;
            }
            return true;
        }

        if (stage == 8) {
            return false;
        }
        // Stage 7 blocks the menu only while phase is 1.
        if (stage == 7 && phase == 1) {
            return false;
        }

        return true;
    }

    /**
     * Restarts the music.
     */
    public final void playMenuMusic() {
        Sound.stop(0);
        Sound.play(0, true);
        Sound.play(1, true);
    }

    public final void onResume() {
    }

    /**
     * Restores the sprite sheets in use.
     */
    public final void stopAnimations() {
        // A single exception ends the whole block, so sheets after the failing one are not
        // restored.
        try {
            backgroundAnim.restore();
            // Stage 9 shows only the background and fades; player sheets and the dartboard are
            // skipped there.
            if (stage != 9) {
                // At least two seats are always restored; currentTurn must not exceed 4, the
                // length of the per-player arrays.
                int totalPlayers = 2;
                if (currentTurn > 1) {
                    totalPlayers = currentTurn;
                }
                for (int i = 0; i < totalPlayers; i++) {
                    if (playerAnims[i] != null) {
                        playerAnims[i].restore();
                    }
                }
                // The dartboard is loaded before its sheet is restored.
                loadDartboard();
                dartboardAnim.restore();
            }
            fadesSheet.restore();
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    /**
     * Releases the sprite sheets and sprites of the screen.
     */
    public final void startAnimations() {
        // A single exception ends the whole block, so sheets after the failing one are not
        // released.
        try {
            backgroundAnim.release();
            boardAnim.release();
            arrowAnim.release();
            imageBackground.release();
            imageMatchup.release();

            // These two sprites may never have been set, so they are checked for null; the sheets
            // above are not.
            if (bonusAnim != null) {
                bonusAnim.release();
            }
            if (pubBackgroundSprite != null) {
                pubBackgroundSprite.release();
            }

            int totalPlayers = 2;
            if (currentTurn > 1) {
                totalPlayers = currentTurn;
            }

            for (int i = 0; i < totalPlayers; i++) {
                if (playerAnims[i] != null) {
                    playerAnims[i].release();
                }
            }

            dartboardAnim.release();
            fadesSheet.release();
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    /**
     * Loads the sprite sheet and sprites of each seated player.
     */
    public static final void loadPlayerAnims() {
        // Values of currentTurn below 2 still load two players; values above 4 would overrun the
        // per-player arrays.
        int totalPlayers = 2;
        if (currentTurn > 1) {
            totalPlayers = currentTurn;
        }

        System.out.println(
                "total players" + totalPlayers);
        for (int i = 0; i < totalPlayers; i++) {
            // In mode 1 the opponent changes between matches, so the old opponent sheet is
            // released before a new one replaces it.
            if (Player.gameMode == 1 && i == 1) {
                if (playerAnims[i] != null) {
                    playerAnims[i].release();
                }
            }
            // The sheet path is the player's name in lower case, e.g. "/" + name + ".is"; the name
            // for each seated index must not be null.
            playerAnims[i] = new SpriteSheet(
                    "/" + displayNames[indices[i]].toLowerCase()
                            + ".is",
                    true);
            leftFrames[i] = playerAnims[i].getSprite("face-celebration");
            centerFrames[i] = playerAnims[i].getSprite("face-neutral");
            centerHitFrames[i] = playerAnims[i].getSprite("face-glance");
            boardSprites[i] = playerAnims[i].getSprite("face-blink");
            missFrames[i] = playerAnims[i].getSprite("face-smirk");
            arrowFrames[i] = playerAnims[i].getSprite("body");
            digitSprites[i] = playerAnims[i].getSprite("shirt-aim");
            iconSprites[i] = playerAnims[i].getSprite("shirt-throw");
        }
    }

    /**
     * Picks the background sprite for {@link Player#backgroundIndex} and
     * restarts the music.
     */
    public final void selectBackground() {
        // A background index outside 0-3 keeps the previously chosen background.
        if (Player.backgroundIndex == 0) {
            activeBackground = Player.firstBackground;
        } else if (Player.backgroundIndex == 1) {
            activeBackground = Player.secondBackground;
        } else if (Player.backgroundIndex == 2) {
            activeBackground = Player.thirdBackground;
        } else if (Player.backgroundIndex == 3) {
            activeBackground = Player.fourthBackground;
        }
        playMenuMusic();
    }

    /**
     * Showing the screen releases the sprite sheets and sprites through startAnimations.
     */
    public final void onShow() {
        startAnimations();
    }

    /**
     * Per-frame update: drives the open menu while paused, opens the pause
     * menu, handles the pause toggle and advances the game.
     */
    public final void update() {
        // PAUSED STATE
        if (paused) {
            // Only one menu is driven per frame, in this priority: cheats, in-game menu, result
            // menu, pause menu. Returning here also stops the game from advancing while paused.
            if (boardReady) {
                cheatMenuLayout.update();
            } else if (paused2) {
                layoutBoard.update();
            } else if (resultShown) {
                layoutMenu.update();
            } else {
                layoutHelper.update();
            }
            return;
        }

        // CHECK PAUSE BUTTON
        if (InputState.isKeyPressed(32768) && (stage != 0)
                && (stage != 1) && (playerTwo.isGameOver != true)
                && (stage != 9)) {
            // The pause key is ignored in stages 0, 1 and 9 and once the game is over.
            Sound.stop(0);
            paused = true;
            // The cheat entry is shown only when cheats are off.
            boldLabel.visible = !ScaledCanvas.cheatEnabled;
            if (stage != 4) {
                buttonExit.visible = true;
            } else {
                buttonExit.visible = false;
            }
            // Index 0 is the title, so selection starts on the first real entry.
            layoutHelper.selectedIndex = 1;
            layoutHelper.refresh();
            GameApp.notifyPaused();
        }

        // When elapsedFrames is 1 the toggle acts on playerOne in any stage; otherwise it acts on
        // playerTwo only in stage 4.
        if (elapsedFrames == 1) {
            if (InputState.isKeyPressed(65536)) {
                // During throw phase 1 the key cancels the throw and resets aiming instead of
                // toggling the pause.
                if (playerOne.throwPhase == 1) {
                    playerOne.resetRing(false);
                    playerOne.throwPhase = 0;
                    goingToAccuracy = false;
                    aimLocked = false;
                } else if ((playerOne.isPlayerTurn() != true)
                        && (playerOne.canThrow())) {
                    backgroundLoaded = !backgroundLoaded;
                }
            }
            // While the toggle is set, the counter and the game are not advanced for this frame.
            if (backgroundLoaded) {
                return;
            }
        } else if (stage == 4) {
            if (InputState.isKeyPressed(65536)) {
                if (playerTwo.throwPhase == 1) {
                    playerTwo.resetRing(false);
                    playerTwo.throwPhase = 0;
                    goingToAccuracy = false;
                    aimLocked = false;
                } else if ((playerTwo.isPlayerTurn() != true)
                        && (playerTwo.canThrow())) {
                    backgroundLoaded = !backgroundLoaded;
                }
            }
            if (backgroundLoaded) {
                return;
            }
        }

        // GENERAL UPDATE
        counter += Application.frameUnits;

        // Once the current highlight window has ended, the next one starts after a random delay
        // and gets a random length.
        if ((highlightStart + highlightLength) <= counter) {
            highlightStart = counter + randomInRange(HIGHLIGHT_DELAY_MIN, HIGHLIGHT_DELAY_MAX);
            highlightLength = randomInRange(HIGHLIGHT_LENGTH_MIN, HIGHLIGHT_LENGTH_MAX);
        }

        updateGame(Application.frameUnits);
    }
}
