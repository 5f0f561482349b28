/*
 * Runs one darts match screen. updatePhysics eases a split ratio toward its target each frame and
 * rebuilds the static layout rectangles from 16.16 fixed-point ratios. onAction reacts to menu
 * InputState tokens by starting turns, calling changeState, unlocking settings or pausing and
 * resuming the app. startGame picks the player and opponent dart controllers from
 * GameSettings.gameMode, resets scores, and then either moves to state 3 or builds a knockout
 * order with generateOrder and moves to state 9. Most fields are static, so rectangles, scores,
 * bracket slots and sprite caches are shared by every instance and outlive a single game.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.graphics.Rect;
import com.dorbeno.j2me.lib.graphics.ScreenUtil;
import com.dorbeno.j2me.lib.graphics.Sprite;
import com.dorbeno.j2me.lib.graphics.SpriteSet;
import com.dorbeno.j2me.lib.sound.SoundPlayer;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.ui.menu.InputState;
import com.dorbeno.j2me.lib.ui.menu.Listener;
import com.dorbeno.j2me.lib.ui.screen.Effect;
import com.dorbeno.j2me.lib.ui.screen.Screen;
import com.dorbeno.j2me.lib.ui.screen.ScreenController;

/**
 * Implements Listener so that menu and dialog events reach onAction, with the owning Screen and
 * the InputState that fired.
 */
public class GameScreen extends Screen implements Listener {
    /**
     * Starts at -1 before any phase is entered; the code here compares it against 0, 1, 3, 4, 7, 8
     * and 9.
     */
    public int state = -1;
    private static int tickCount = 0;
    public boolean busy = false;
    private boolean assetsLoaded = false;
    private boolean animating = false;
    private boolean dialogOpen = false;
    private boolean inputLocked = false;

    /**
     * Recomputed on every updatePhysics call, so values written elsewhere are overwritten on the
     * next update.
     */
    private static Rect boardRect = new Rect(0, 0, 0, 0);
    public static Rect aimRect = new Rect(0, 0, 0, 0);
    public static Rect clipRect = new Rect(0, 0, 0, 0);
    /**
     * Holds a reference to menuRect, boundsA or bounds and is not a copy, so it follows later
     * changes to whichever one it points at.
     */
    public static Rect activeRect = new Rect(0, 0, 0, 0);
    private static Rect menuRect = new Rect(0, 0, 0, 0);
    private static Rect boundsA = new Rect(0, 0, 0, 0);
    private static Rect bounds = new Rect(0, 0, 0, 0);

    /**
     * Each ratio is 16.16 fixed point, where 0x10000 means the whole span and 0x8000 means half.
     */
    private static int topSpan;
    private static int splitSpan;
    private static int bottomLimit;
    private static int bottomEdge;
    private static int topRatio;
    private static int splitRatio;
    private static int bottomRatio;
    /**
     * splitRatio moves toward splitTarget by about frameDelta * splitSpeed >> 16 per update;
     * splitSpeed is set to zero when the target is reached or passed.
     */
    private static int splitTarget;
    private static int splitSpeed;

    private static Effect defaultEffect = new Effect();

    /**
     * These objects act only as identity tokens: onAction compares the incoming input against them
     * with ==, never by content.
     */
    private static InputState mainPanel = new InputState(true);
    private static InputState closeDialogEvent = new InputState(true);
    private static InputState bannerTrack = new InputState(true);
    private static InputState fadeTrack = new InputState(true);
    private static InputState resumeEvent = new InputState(true);
    private static InputState exitEvent = new InputState(true);
    private static InputState helpPanel = new InputState(true);
    private static InputState dimTrack = new InputState(true);
    private static InputState cancelEvent = new InputState(true);
    private static InputState againEvent = new InputState(true);
    private static InputState rematchEvent = new InputState(true);
    private static InputState nextPlayerEvent = new InputState(true);
    private static InputState bounceTrack = new InputState(true);

    /**
     * Indexed by the entries of playerIndices; slot 0 holds the local player's contestant index
     * and slot 1 the current opponent's.
     */
    public static String[] displayNames = null;
    public static int[] playerIndices = new int[4];
    private static int[] legScores = new int[4];
    public static int[] legsWon = new int[4];
    private int roundMode;

    public BaseDarts playerDarts;
    private BaseDarts opponentDarts;
    private boolean finished;

    public static int gameState;
    public static int bracketStage;
    private static int doubleFlag;
    private static int legsLeft;

    private static SpriteSet boardBackground;
    private static SpriteSet boardSprite2;
    private static SpriteSet boardLayer;
    private static SpriteSet dartboardPubFile;
    private static SpriteSet hudLayer;
    private static SpriteSet[] playerModels = new SpriteSet[4];
    private static SpriteSet crowdModel;
    private static SpriteSet effectsModel;

    private static Sprite[] buttonsA = new Sprite[4];
    private static Sprite[] buttonsB = new Sprite[4];
    public static Sprite[] glanceFaces = new Sprite[4];
    private static Sprite[] blinkFaces = new Sprite[4];
    private static Sprite[] missSprites = new Sprite[4];
    private static Sprite[] boardSprites = new Sprite[4];
    private static Sprite[] singleSprites = new Sprite[4];
    private static Sprite[] markersA = new Sprite[4];
    public static Sprite dialogLayer;
    public static Sprite overlayLayer;
    private static Sprite spareSprite;
    public static Sprite iconLeft;

    /**
     * Set by exitEvent just before startGame, so a restarted bracket game keeps its existing
     * order; startGame clears it again.
     */
    private boolean autoAdvance = false;
    /**
     * Size of the knockout bracket, in contestants and therefore in first-round slots.
     */
    private static int columns = 8;
    /**
     * Static initialisation runs in order, and playerIndices is a fresh zero-filled array, so this
     * starts at 0.
     */
    private static int activeSlot = GameScreen.playerIndices[0];
    private static int indexCounter = 0;
    private static int[] indexBuffer = null;
    /**
     * Successive bracket rounds: 8 first-round slots, then 4, then 2; each round stores its pairs
     * side by side.
     */
    private static int[] round1Slots = new int[8];
    private static int[] round2Slots = new int[4];
    private static int[] pairCounters = new int[2];

    // ── Physics: animation and layout ────────────────────────────────────────

    private static void updatePhysics() {
        // Ease the split ratio toward its target (16.16 fixed point), snapping on overshoot.
        if (splitTarget != splitRatio) {
            // Example: with frameDelta 50 and splitSpeed 0x8000 (one half), the step is 50 * 32768
            // >> 16 = 25 ratio units.
            int previous = splitRatio;
            splitRatio += ((Application.frameDelta ^ splitSpeed) & 0x8000000) != 0
                    ? -(int) ((long) -Application.frameDelta * splitSpeed >> 16)
                    : (int) ((long) Application.frameDelta * splitSpeed >> 16);
            // Snaps to the target when a step overshoots it and zeroes the speed, so the ratio
            // cannot oscillate around the target.
            if (previous < splitTarget && splitRatio > splitTarget) {
                splitRatio = splitTarget;
                splitSpeed = 0;
            } else if (previous > splitTarget && splitRatio < splitTarget) {
                splitRatio = splitTarget;
                splitSpeed = 0;
            }
        }
        // Each band size is span * ratio in 16.16 fixed point, truncated back to pixels.
        int topFixed = topSpan < 0 ? -(-topSpan << 16) : topSpan << 16;
        int topScaled = ((topFixed ^ topRatio) & 0x8000000) != 0
                ? -(int) ((long) -topFixed * topRatio >> 16)
                : (int) ((long) topFixed * topRatio >> 16);
        short top = (short) (topScaled < 0 ? -(-topScaled >> 16) : topScaled >> 16);
        int splitFixed = splitSpan < 0 ? -(-splitSpan << 16) : splitSpan << 16;
        int splitScaled = ((splitFixed ^ splitRatio) & 0x8000000) != 0
                ? -(int) ((long) -splitFixed * splitRatio >> 16)
                : (int) ((long) splitFixed * splitRatio >> 16);
        short split = (short) (splitScaled < 0 ? -(-splitScaled >> 16) : splitScaled >> 16);
        // The bottom band is measured upward from bottomEdge. With bottomEdge 320, bottomLimit 260
        // and a ratio of 0x10000, the band is 60 pixels tall and bottom is 260; with ratio 0 the
        // band is empty and bottom is 320.
        int span = bottomEdge - bottomLimit;
        int spanFixed = span < 0 ? -(-span << 16) : span << 16;
        int spanScaled = ((spanFixed ^ bottomRatio) & 0x8000000) != 0
                ? -(int) ((long) -spanFixed * bottomRatio >> 16)
                : (int) ((long) spanFixed * bottomRatio >> 16);
        int bottomHeight = spanScaled < 0 ? -(-spanScaled >> 16) : spanScaled >> 16;
        short bottom = (short) (bottomEdge - (short) bottomHeight);

        // The screen is cut into four bands: a full-width board strip on top, aim and clip areas
        // left and right of split, and a full-width menu strip below bottom.
        boardRect.x = 0;
        boardRect.y = 0;
        boardRect.width = (short) ScreenUtil.screenWidth;
        boardRect.height = top;
        aimRect.x = 0;
        aimRect.y = top;
        aimRect.width = split;
        aimRect.height = (short) (bottom - top);
        clipRect.x = split;
        clipRect.y = top;
        clipRect.width = (short) (ScreenUtil.screenWidth - split);
        clipRect.height = (short) (bottom - top);
        menuRect.x = 0;
        menuRect.y = bottom;
        menuRect.width = (short) ScreenUtil.screenWidth;
        menuRect.height = (short) (bottomEdge - bottom);
        boundsA.x = 0;
        // Row height comes from frame 0 of iconLeft, or from a scaled value of 18 when that icon
        // is not loaded yet.
        int rowHeight = iconLeft != null
                ? (int) iconLeft.getFrameHeight(0)
                : ScreenUtil.scale(18);
        // boundsA sits one icon row above the menu strip and bounds sits two rows above it; both
        // keep the menu strip's height.
        boundsA.y = (short) (bottom - rowHeight);
        boundsA.width = (short) ScreenUtil.screenWidth;
        boundsA.height = (short) (bottomEdge - bottom);
        bounds.x = 0;
        bounds.y = (short) (bottom - (rowHeight << 1));
        bounds.width = (short) ScreenUtil.screenWidth;
        bounds.height = (short) (bottomEdge - bottom);
        activeRect = menuRect;
        // Only modes 6, 0 and 7 may raise the active panel. Panel style 3 selects boundsA, style 4
        // selects bounds, and any other style keeps menuRect.
        if (GameSettings.gameMode == 6
                || GameSettings.gameMode == 0
                || GameSettings.gameMode == 7) {
            if (GameSettings.panelStyle == 3) {
                activeRect = boundsA;
                return;
            }
            if (GameSettings.panelStyle == 4) {
                activeRect = bounds;
            }
        }
    }

    // ── Action handling ───────────────────────────────────────────────────────

    public final void onAction(Screen screen, InputState input) {
        // The checks are mostly separate ifs, but the InputState tokens are distinct objects, so
        // any single call matches at most one of them.
        if (input == closeDialogEvent) {
            busy = false;
        }
        // Restarts with the same gameState. Because autoAdvance is set first, startGame skips
        // generateOrder and the bracket keeps its pairings.
        if (input == exitEvent) {
            Application.clearInput();
            autoAdvance = true;
            startGame(gameState);
            busy = false;
            animating = false;
        } else if (input == resumeEvent) {
            animating = false;
        } else if (input == dimTrack) {
            // In modes 6, 0, 7 and 1, any opponent throw still marked in progress is cleared
            // before resuming, so the fadeTrack check below is not blocked by it.
            if ((GameSettings.gameMode == 6
                    || GameSettings.gameMode == 0
                    || GameSettings.gameMode == 7
                    || GameSettings.gameMode == 1)
                    && opponentDarts.throwInProgress) {
                opponentDarts.throwInProgress = false;
            }
            busy = false;
            inputLocked = false;
            GameApp.resumeGame();
        } else if (input == helpPanel) {
            inputLocked = false;
        } else if (input == bannerTrack) {
            animating = true;
        }
        if (input == mainPanel) {
            dialogOpen = true;
        }
        // Closes the dialog and clears busy without changing the phase.
        if (input == cancelEvent) {
            busy = false;
            dialogOpen = false;
        }
        if (input == againEvent) {
            // The state 4 check below runs after this branch, so it sees whatever state holds
            // after changeState(4).
            if (state == 3) {
                playerDarts.startTurn(0);
                changeState(4);
            }
            if (state == 4) {
                opponentDarts.startTurn(0);
                changeState(5);
            }
            busy = false;
            dialogOpen = false;
            assetsLoaded = false;
        }
        if (input == rematchEvent) {
            if (state == 3) {
                playerDarts.startTurn(0);
                changeState(4);
            }
            if (state == 4) {
                // Sets legsLeft to 1 and the legs won to 1 for slot 0 and 0 for slot 1 before the
                // opponent's turn starts.
                legsLeft = 1;
                legsWon[0] = 1;
                legsWon[1] = 0;
                opponentDarts.startTurn(0);
                changeState(5);
            }
            busy = false;
            dialogOpen = false;
            assetsLoaded = false;
        }
        if (input == nextPlayerEvent) {
            // Unlocks the theme after the current one before applying the same state 3 and state 4
            // transitions.
            GameSettings.unlockTheme(GameSettings.themeIndex + 1);
            if (state == 3) {
                playerDarts.startTurn(0);
                changeState(4);
            }
            if (state == 4) {
                legsLeft = 0;
                legScores[0] = 0;
                legScores[1] = 0;
                legsLeft = 1;
                legsWon[0] = 1;
                legsWon[1] = 0;
                opponentDarts.startTurn(0);
                changeState(5);
            }
            busy = false;
            dialogOpen = false;
            assetsLoaded = false;
        }
        // Unlocks stages 0 to 3 and themes 0 to 3, then closes the dialog.
        if (input == bounceTrack) {
            GameSettings.unlockStage(0);
            GameSettings.unlockStage(1);
            GameSettings.unlockStage(2);
            GameSettings.unlockStage(3);
            GameSettings.unlockTheme(0);
            GameSettings.unlockTheme(1);
            GameSettings.unlockTheme(2);
            GameSettings.unlockTheme(3);
            busy = false;
            dialogOpen = false;
            assetsLoaded = false;
        }
        // Pauses only outside states 0 and 1 and only when the opponent is not mid-throw.
        // inputLocked stays set until a dimTrack or helpPanel event clears it.
        if (input == fadeTrack && state != 0
                && state != 1
                && !opponentDarts.throwInProgress) {
            GameApp.pauseGame();
            inputLocked = true;
        }
        // Runs after every event, whether or not any branch matched.
        ScreenUtil.refresh();
    }

    /**
     * Passes dialog key events to the menu controller. The cast throws ClassCastException if that
     * controller is not a ScreenController.
     */
    public final void forwardDialogEvent(Screen screen, boolean isLeftKey) {
        ((ScreenController) GameSettings.menuController).forwardDialogEvent(screen, isLeftKey);
    }

    // ── Game start ────────────────────────────────────────────────────────────

    public final void startGame(int winCond) {
        System.out.println("NEW GAME");
        // Modes 0, 6 and 7 use the base ComputerDarts opponent, 2 uses medium, 9 uses hard, 3 uses
        // the alternate and 4 uses CricketGame. Mode 1 is the only one that sets finished to
        // false, which sends it down the bracket path. Any other mode keeps the previous darts
        // objects and finished value.
        if (GameSettings.gameMode == 0) {
            playerDarts = new HumanDarts();
            opponentDarts = new ComputerDarts();
            finished = true;
        } else if (GameSettings.gameMode == 1) {
            playerDarts = new HumanDarts();
            opponentDarts = new ComputerDarts();
            finished = false;
        } else if (GameSettings.gameMode == 6) {
            playerDarts = new HumanDarts();
            opponentDarts = new ComputerDarts();
            finished = true;
        } else if (GameSettings.gameMode == 7) {
            playerDarts = new HumanDarts();
            opponentDarts = new ComputerDarts();
            finished = true;
        } else if (GameSettings.gameMode == 2) {
            playerDarts = new HumanDarts();
            opponentDarts = new MediumComputerDarts();
            finished = true;
        } else if (GameSettings.gameMode == 9) {
            playerDarts = new HumanDarts();
            opponentDarts = new HardComputerDarts();
            finished = true;
        } else if (GameSettings.gameMode == 3) {
            playerDarts = new HumanDarts();
            opponentDarts = new AltComputerDarts();
            finished = true;
        } else if (GameSettings.gameMode == 4) {
            playerDarts = new HumanDarts();
            opponentDarts = new CricketGame();
            finished = true;
        }
        assetsLoaded = false;
        // gameState doubles as the player count elsewhere: values above 1 are used directly,
        // otherwise two players are assumed.
        gameState = winCond;
        doubleFlag = 0;
        legsLeft = 0;
        // Clears all four slots, not only the two that are playing.
        for (int i = 0; i < 4; i++) {
            legScores[i] = 0;
            legsWon[i] = 0;
        }
        bannerTrack.checked = false;
        // Single games go straight to state 3. Bracket games regenerate the order, unless a
        // restart asked to keep it, and go to state 9.
        if (finished) {
            changeState(3);
        } else {
            if (!autoAdvance) {
                generateOrder(bracketStage);
            }
            autoAdvance = false;
            changeState(9);
        }
        // The clock is reset only after all state changes, so the first frame of the new phase
        // measures from here.
        Application.resetClock();
    }

    // ── Bracket order generation ──────────────────────────────────────────────

    // Round 0 seeds an 8-slot bracket; rounds 1 and 2 advance one of each pair into 4 and 2 slots.
    private static void generateOrder(int roundMode) {
        // Marks which contestant indices 0 to 7 have been placed, so that each one appears once in
        // round 0.
        int[] eliminations = {0, 0, 0, 0, 0, 0, 0, 0};
        int numEliminated = columns;
        int[] source = null;
        // Round 0 wipes every later round and picks the local player's slot; indexCounter becomes
        // the paired neighbour, for example slot 4 pairs with 5 and slot 3 pairs with 2.
        if (roundMode == 0) {
            for (int i = 0; i < round1Slots.length; i++) {
                round1Slots[i] = -1;
            }
            for (int i = 0; i < round2Slots.length; i++) {
                round2Slots[i] = -1;
            }
            for (int i = 0; i < pairCounters.length; i++) {
                pairCounters[i] = -1;
            }
            activeSlot = randomInRange(0, numEliminated - 1);
            if (activeSlot % 2 == 0) {
                indexCounter = activeSlot + 1;
            } else {
                indexCounter = activeSlot - 1;
            }
        }
        if (roundMode == 1) {
            numEliminated = 4;
        }
        if (roundMode == 2) {
            numEliminated = 2;
        }
        indexBuffer = new int[numEliminated];
        if (roundMode == 0) {
            for (int i = 0; i < numEliminated; i++) {
                indexBuffer[i] = -1;
            }
            // The first opponent draw uses activeSlot to columns-1. While it equals the local
            // player's index, it is redrawn from 0 to activeSlot.
            playerIndices[1] = randomInRange(activeSlot, columns - 1);
            while (playerIndices[1] == playerIndices[0]) {
                playerIndices[1] = randomInRange(0, activeSlot);
            }
            indexBuffer[activeSlot] = playerIndices[0];
            indexBuffer[indexCounter] = playerIndices[1];
            eliminations[playerIndices[0]] = 1;
            eliminations[playerIndices[1]] = 1;
            // Fills every empty slot by drawing until an unplaced index turns up. Eight indices
            // for eight slots means an unused one always remains.
            for (int i = 0; i < numEliminated; i++) {
                if (indexBuffer[i] < 0) {
                    int remainingSpots = -1;
                    while (remainingSpots < 0) {
                        remainingSpots = randomInRange(0, indexBuffer.length - 1);
                        if (eliminations[remainingSpots] == 1) {
                            remainingSpots = -1;
                        }
                    }
                    eliminations[remainingSpots] = 1;
                    indexBuffer[i] = remainingSpots;
                }
            }
            for (int i = 0; i < numEliminated; i++) {
                round1Slots[i] = indexBuffer[i];
            }
            return;
        }
        // Each new slot i takes from source pair 2i and 2i+1: the local player's index if present,
        // otherwise either contestant at random. Round 2 fills only slots 0 and 1, so it reads
        // source[0] to source[3].
        if (roundMode == 1 || roundMode == 2) {
            for (int i = 0; i < numEliminated; i++) {
                indexBuffer[i] = -1;
            }
            if (roundMode == 1) {
                source = round1Slots;
            }
            if (roundMode == 2) {
                source = round2Slots;
            }
            for (int i = 0; i < numEliminated; i++) {
                int pick = -1;
                switch (i) {
                    case 0:
                        if (source[0] != playerIndices[0] && source[1] != playerIndices[0]) {
                            pick = source[randomInRange(0, 1)];
                            break;
                        }
                        pick = playerIndices[0];
                        break;
                    case 1:
                        if (source[2] != playerIndices[0] && source[3] != playerIndices[0]) {
                            pick = source[randomInRange(0, 1) + 2];
                            break;
                        }
                        pick = playerIndices[0];
                        break;
                    case 2:
                        if (source[4] != playerIndices[0] && source[5] != playerIndices[0]) {
                            pick = source[randomInRange(0, 1) + 4];
                            break;
                        }
                        pick = playerIndices[0];
                        break;
                    case 3:
                        if (source[6] != playerIndices[0] && source[7] != playerIndices[0]) {
                            pick = source[randomInRange(0, 1) + 6];
                            break;
                        }
                        pick = playerIndices[0];
                        break;
                    default:
                        break;
                }
                indexBuffer[i] = pick;
            }
            // The opponent becomes the local player's new neighbour. Example: buffer {3, 5, 0, 6}
            // with player 5 at odd slot 1 makes slot 0, contestant 3, the opponent.
            for (int i = 0; i < numEliminated; i++) {
                if (indexBuffer[i] == playerIndices[0]) {
                    if (i % 2 == 0) {
                        playerIndices[1] = indexBuffer[i + 1];
                    } else {
                        playerIndices[1] = indexBuffer[i - 1];
                    }
                }
            }
            // Round 1 results feed round2Slots and round 2 results feed pairCounters; round 2
            // fills only two of the four round2Slots.
            if (roundMode == 1) {
                for (int i = 0; i < numEliminated; i++) {
                    round2Slots[i] = indexBuffer[i];
                }
            }
            if (roundMode == 2) {
                for (int i = 0; i < numEliminated; i++) {
                    pairCounters[i] = indexBuffer[i];
                }
            }
        }
    }

    // ── State predicates ──────────────────────────────────────────────────────

    public final boolean isThrowing() {
        return state == 4;
    }

    /**
     * Returns false before startGame has created the opponent. Single games allow input unless the
     * opponent is in phase 5. Bracket games block state 8, and block state 7 when roundMode is 1.
     */
    public final boolean isInputAllowed() {
        if (opponentDarts == null) {
            return false;
        }
        if (finished) {
            return opponentDarts.phase != 5;
        }
        if (state == 8) {
            return false;
        }
        return state != 7 || roundMode != 1;
    }

    // ── Asset management ──────────────────────────────────────────────────────

    public static void clearSoundSlots() {
        // Stops slot 0 before unloading it, then unloads slot 1 as well.
        SoundPlayer.stop(0);
        SoundPlayer.unload(0, true);
        SoundPlayer.unload(1, true);
    }

    public final void pause() {
    }

    /**
     * Reloads image data. State 9 reloads only the background and effects; other states also
     * reload the player models, dartboard images and crowd. Player count: gameState 4 gives 4,
     * while 0 or 1 gives 2. The first exception is printed and ends the method, so the reloads
     * after it are skipped.
     */
    public final void pauseLayers() {
        try {
            boardBackground.reload();
            if (state != 9) {
                int players = gameState > 1 ? gameState : 2;
                for (int i = 0; i < players; i++) {
                    if (playerModels[i] != null) {
                        playerModels[i].reload();
                    }
                }
                loadDartboardImages();
                crowdModel.reload();
            }
            effectsModel.reload();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Releases every layer. Dialog and overlay sprites are optional and null-checked, but all
     * other sets must exist, or the exception stops the remaining releases.
     */
    public final void resumeLayers() {
        try {
            boardBackground.release();
            boardLayer.release();
            dartboardPubFile.release();
            boardSprite2.release();
            hudLayer.release();
            if (dialogLayer != null) {
                dialogLayer.release();
            }
            if (overlayLayer != null) {
                overlayLayer.release();
            }
            int players = gameState > 1 ? gameState : 2;
            for (int i = 0; i < players; i++) {
                if (playerModels[i] != null) {
                    playerModels[i].release();
                }
            }
            crowdModel.release();
            effectsModel.release();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // ── Player asset loading ──────────────────────────────────────────────────

    /**
     * Loads the selected player models and caches their sprites.
     */
    private static void loadPlayerModels() {
        // Loads one model per playing slot; slots beyond the player count keep their old sprites.
        int players = gameState > 1 ? gameState : 2;
        System.out.println(new StringBuffer().append("total players").append(players).toString());
        for (int i = 0; i < players; i++) {
            // In mode 1 the opponent model changes between bracket rounds, so the previous one is
            // released before it is replaced.
            if (GameSettings.gameMode == 1 && i == 1 && playerModels[i] != null) {
                playerModels[i].release();
            }
            // The resource path is "/" plus the lowercased display name of that slot's contestant
            // plus ".is"; slot i's face, body and shirt sprites are then taken from that set by
            // name.
            playerModels[i] = new SpriteSet(
                    new StringBuffer().append("/").append(displayNames[playerIndices[i]].toLowerCase()).append(".is").toString(), true);
            buttonsA[i] = playerModels[i].getSprite("face-celebration");
            buttonsB[i] = playerModels[i].getSprite("face-neutral");
            glanceFaces[i] = playerModels[i].getSprite("face-glance");
            blinkFaces[i] = playerModels[i].getSprite("face-blink");
            missSprites[i] = playerModels[i].getSprite("face-smirk");
            boardSprites[i] = playerModels[i].getSprite("body");
            singleSprites[i] = playerModels[i].getSprite("shirt-aim");
            markersA[i] = playerModels[i].getSprite("shirt-throw");
        }
    }

    public final void updateSelection() {
        // Theme indices 0 to 3 each pick their own header sprite; any other index keeps the
        // current headerFont.
        if (GameSettings.themeIndex == 0) {
            headerFont = GameSettings.headerSprite0;
        } else if (GameSettings.themeIndex == 1) {
            headerFont = GameSettings.headerSprite1;
        } else if (GameSettings.themeIndex == 2) {
            headerFont = GameSettings.headerSprite2;
        } else if (GameSettings.themeIndex == 3) {
            headerFont = GameSettings.headerSprite3;
        }
        clearSoundSlots();
    }

    /**
     * Releases all layers through resumeLayers.
     */
    public final void resume() {
        resumeLayers();
    }
}
