/*
 * Runs the walk-around bar level between matches. loadLevel reads a run-length tile map and a
 * per-level dialog file, parseLevelMap places tables and actors from the logic layer, and update
 * drives each actor through an integer state machine while replaying background matches on visible
 * tables. updateConversations rebuilds each actor's reply menu from line flags and conditions, and
 * runConversationEvents runs the packed commands of a chosen reply. Most state is static and
 * shared, so loadLevel must run before update, paint or saveState, and loadLevelImage supplies the
 * screen scale that drawing needs. saveState and loadState handle the same fields in the same
 * order.
 */
package com.dorbeno.j2me.game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.BaseCanvas;
import unnamed.Cache;
import com.dorbeno.j2me.lib.sys.FixedPoint;
import com.dorbeno.j2me.lib.util.BitVector;
import unnamed.Label;
import unnamed.SceneCanvas;
import unnamed.Sound;
import unnamed.Vec2;

/**
 * The screen is also its own menu listener: onItemEvent handles the pause-menu buttons, and
 * onContainerEvent lets a container swap which screen is shown while the menu is open.
 */
public final class LevelScreen extends BaseCanvas implements unnamed.ItemListener {
    /**
     * The per-actor state read by update: 0 idle, 1 walking to a target, 2 hint shown (player
     * only), 3 in a conversation, 4 at a table, 5 walking over to start a line, 6 waiting at a
     * table for the partner, 7 heading to a match spot, 8 ready for the match, 9 following another
     * actor.
     */
    public static int[] actorState;
    /**
     * Set once loadLevel has placed the actors and run the automatic lines; while it stays true,
     * later loads of a level skip placement and keep positions.
     */
    public static boolean levelReady = false;
    private static boolean menuOpen = false;
    /**
     * Starts at -1 so that the first loadLevel always counts as a level change and builds fresh
     * flags and dialog.
     */
    private static int currentLevel = -1;
    public static boolean pendingPrompt = false;
    private static unnamed.Container activeScreen;
    private static unnamed.Container dialogScreen;
    public static unnamed.Menu mainMenu = new unnamed.Menu();
    private static unnamed.Button gameMenuItem = new unnamed.Button(false);
    private static unnamed.Button continueItem = new unnamed.Button(true);
    private static unnamed.Button statsItem = new unnamed.Button(true);
    private static unnamed.Button mainMenuItem = new unnamed.Button(true);
    /**
     * One mask per level, indexed like levelActorIndices; each set bit is an actor type whose name
     * paint may draw. Entry 0 is 3, so reaching the first level reveals types 0 and 1.
     */
    private static int[] unlockMasks = new int[]{3, 263056, 1, 131104, 655424, 2048, 1024};
    /**
     * Each row lists the actor types of one level; the position in a row is the actor index used
     * by every per-actor array. Every row begins with 0 and 1, so index 0 is always the player and
     * index 1 the barman.
     */
    private static int[][] levelActorIndices = new int[][]{{0, 1, 4, 9, 8, 7, 19, 18, 17}, {0, 1, 4, 9, 8, 7, 19, 18, 17}, {0, 1, 4, 9, 8, 7, 5, 3, 19, 18, 17}, {0, 1, 4, 9, 8, 7, 5, 6, 19, 18, 17}, {0, 1, 4, 9, 8, 7, 5, 11, 3, 19, 18, 17}, {0, 1, 4, 9, 8, 7, 5, 10, 19, 18, 17}, {0, 1, 4, 9, 8, 7, 5, 10, 11, 6, 19, 18, 17}};
    /**
     * The order sets the sheet index held in actorAnimIndex: 0 to 3 are the walk sheets and match
     * walk directions 0 up, 1 right, 2 down, 3 left; 4 is standing and 5 shooting.
     */
    private static String[] animationNames = new String[]{"walk-up", "walk-right", "walk-down", "walk-left", "stand", "shoot"};
    private static unnamed.AtlasLoader characterAnim;
    private static unnamed.AtlasLoader portraitAnim;
    private static unnamed.AtlasLoader ballAnim;
    /**
     * A single character set; actorAnimIndex picks the sheet and actorFacing picks the frame
     * within it.
     */
    private static unnamed.SpriteSheet[][] characterSprites = new unnamed.SpriteSheet[1][animationNames.length];
    private static unnamed.SpriteSheet portraitSprite;
    private static unnamed.SpriteSheet ballSprite;
    private static unnamed.SpriteSheet bubbleSprite;
    /**
     * Camera offsets in screen pixels, never above 0, recomputed at the end of each update from
     * the player position.
     */
    private int mapOffsetX = 0;
    private int mapOffsetY = 0;
    /**
     * Drawing layer, row-major, mapCols wide; values are 1-based indexes into the tile image, and
     * 0 or less gets a plain fill.
     */
    private static short[] mapTilesFg;
    /**
     * Logic layer, same shape as mapTilesFg; the byte holds kind and value nibbles and drives
     * placement, collision and interaction.
     */
    private static short[] mapTilesLogic;
    private static int mapCols;
    private static int mapRows;
    /**
     * World units per tile, read from the level file; actor positions are in world units and
     * scaleToScreen turns them into screen pixels.
     */
    private static int tileWidth;
    private static int tileHeight;
    /**
     * Map size in world units, used to clamp probe points in checkTileBlocked and in the fire-key
     * probe.
     */
    private static int mapPixelWidth;
    private static int mapPixelHeight;
    /**
     * Size of the loaded tile image; paint derives how many tiles fit per row and column from it.
     */
    private static int imageWidth;
    private static int imageHeight;
    private static String levelImagePath;
    private static Image levelImage;
    private static int actorCount = 1;
    private static int[][] actorPositions;
    /**
     * Each actor's home spot, not the previous frame: idle actors walk back here and look around
     * from it.
     */
    private static int[][] actorPrevPositions;
    /**
     * Sheet index per actor: 0 to 3 walking, 4 standing, 5 shooting; moveActor only moves an actor
     * whose value is below 4.
     */
    private static int[] actorAnimIndex;
    /**
     * Frame within the current sheet: the walk cycle 0 to 3, a stand direction from
     * directionBetween, or one of eight aiming frames while shooting.
     */
    private static int[] actorFacing;
    /**
     * Millisecond countdown for idle behaviour; reaching zero makes an idle actor pick a new
     * action.
     */
    private static int[] actorTimers;
    /**
     * The current level's row of levelActorIndices, shared, not copied.
     */
    private static int[] actorTypes;
    /**
     * Dialog line an actor in state 5 will start once it reaches the player; 0 means none.
     */
    private static int[] actorTargetIdx;
    /**
     * Actor type whose portrait the current text page uses.
     */
    private static int speakerActor = -1;
    private static int slotCount = 0;
    /**
     * Table whose background replay is being stepped; -1 makes advanceSlot search from the first
     * candidates again.
     */
    private static int activeSlot = 0;
    /**
     * Top-left tile column and row of each table.
     */
    private static int[][] slotPositions;
    /**
     * Bit per slot, set for tables two tiles wide and three tall; clear bits mean three wide and
     * two tall.
     */
    private static int slotFlipMask = 0;
    /**
     * Inset in world units from a table's tile edge to its cloth, used by every spot and sprite
     * computation.
     */
    private static int tilePadX = 24;
    private static int tilePadY = 24;
    /**
     * Per table: 0 unset, 1 random balls and free, 2 replay playing, 3 replay paused, 4 in the
     * player's match.
     */
    private static int[] slotStates;
    /**
     * Screen-pixel position of each ball sprite, sixteen entries per table.
     */
    private static int[][] spriteOffsets;
    private static int[] slotCounters;
    /**
     * Sprite style per table passed to Match.spriteFrame when drawing its balls.
     */
    private static int[] slotSpriteIds;
    /**
     * Bit per ball; only set bits are drawn for a table.
     */
    private static int[] slotMasks;
    /**
     * Replay frames per table, copied into the shared player by refreshCurrentSlot.
     */
    private static Vector[] slotFrameLists;
    private static byte[][] slotPackedData;
    /**
     * Frame reached in each table's replay, so playback resumes where it paused.
     */
    private static int[] slotFrameIndex;
    /**
     * Replay resource path per table; null or empty means random balls, and saveState keeps it so
     * loadState can reload the table.
     */
    private static String[] slotTexts;
    /**
     * Spot where a table's shooter must stand; advanceSlot compares the shooter's position with
     * it.
     */
    private static int[][] slotTargetPos;
    /**
     * Per table: [0] the primary shooter's actor index, [1] the partner's, -1 for an empty place.
     */
    private static int[][] slotPairs;
    /**
     * Tile columns the barman wanders between, taken from the exit tiles near the bottom of the
     * map.
     */
    private static int leftBound = 0;
    private static int rightBound = 0;
    /**
     * The pending player match set by command 4: eventActor is the opponent's type, eventArg the
     * game mode, eventType the match type, eventTarget the table and eventTimer the delay before
     * it starts.
     */
    private static int eventActor;
    private static int eventArg;
    private static int eventType;
    private static int eventTarget;
    private static int eventTimer;
    /**
     * Round limit for the next match; command 24 sets it and resolveEvent puts it back to 1.
     */
    private static int pendingNext;
    /**
     * Delay in milliseconds between both sides reaching state 8 and the match starting.
     */
    private static int eventDelay = 1000;
    /**
     * One entry per dialog line: a parsed ProgressRecord, or null when not yet parsed or already
     * released.
     */
    private static Vector conversationLines;
    /**
     * Bit per dialog line, set once a line is used up; a set bit removes the line from every menu.
     */
    private BitVector shownFlags = null;
    /**
     * Bit per line; a set bit makes an available line light its actor's marker even without text
     * pages.
     */
    private BitVector triggeredFlags = null;
    /**
     * Bit per line; locked lines are never listed in menus but are pushed to the player by
     * updateConversations.
     */
    private BitVector lockedFlags = null;
    /**
     * Reply menu per actor index, rebuilt on each refresh; index 0 stays null.
     */
    private ProgressRecord[] conversations = null;
    /**
     * Per actor, the lines that lit its marker on the last pass; used to detect newly available
     * lines.
     */
    private static BitVector[] conditionFlags;
    /**
     * Line indexes started automatically by loadLevel, or -1; their records are marked ready when
     * parsed.
     */
    private static int autoStartLine;
    private static int autoStartLine2;
    /**
     * Length of lineData, also the end bound each line's stream reads up to.
     */
    private static int lineDataSize;
    /**
     * Start of each line inside lineData.
     */
    private static short[] lineOffsets;
    private static byte[] lineData;
    /**
     * Per line, a bit per actor type that can offer it; 0 means no actor does.
     */
    private static int[] lineFlags;
    /**
     * When true, the next update rebuilds the menus by calling updateConversations.
     */
    private static boolean needsRefresh;
    /**
     * Bit per actor index; a set bit draws the pulsing marker under that actor.
     */
    private static int activeMask;
    /**
     * Bit per actor index, set while the actor has a walk target and cleared when it arrives or
     * gives up.
     */
    private static int doneMask;
    /**
     * Where each walking actor is heading, in world units.
     */
    private static int[][] actorTargetPos;
    /**
     * Dialog line an actor waiting at its table (state 6) starts once the player is idle; set by
     * command 21, 0 means none.
     */
    private static int[] actorPendingId;
    /**
     * A direction that was blocked and is retried first on later steps; -1 when none.
     */
    private static int[] actorRetryDir;
    /**
     * The exit point from the kind 0 value 1 tile: actors enter here, command 17 sends actors
     * here, and the player reaching it leaves the level.
     */
    private static int[] playerPos;
    /**
     * Actor index followed by an actor in state 9; -1 when none.
     */
    private static int[] actorLinkedTarget;
    /**
     * Pulse phase in 0 to 65536, advanced by frame ticks, scaling the marker radius in paint.
     */
    private static int shimmerPhase;
    /**
     * Toggles blinkOn every blinkPeriod milliseconds of elapsed frame time.
     */
    private int tickAccum = 0;
    private int blinkPeriod = 500;
    private boolean blinkOn = false;
    /**
     * Value set by command 16 and reset to 100 whenever a reply's commands run.
     */
    public static int overlayAlpha;
    /**
     * Strings from the dialog file; command 14 uses them as replay names.
     */
    private static Vector dialogLabels;
    /**
     * Screen tile size over world tile size in 16.16; 65536 leaves values unchanged.
     */
    private static int tileScale;
    /**
     * Screen pixels per tile, 0 until loadLevelImage runs; parseLevelMap checks this to defer
     * replay loading.
     */
    private static int tileScaledWidth;
    private static int tileScaledHeight;
    private static boolean needsReplayLoad;
    /**
     * Countdown for the automatic opening conversation; a huge negative value means not yet armed.
     */
    private static int autoTimer;
    /**
     * Scratch bit vector, one bit per line, reused by updateConversations for each actor in turn.
     */
    private static BitVector pendingFlags;
    /**
     * Shared scratch arrays, so the methods using them must not keep the contents across calls.
     */
    private static int[] tmpPos;
    private static int[] scratchPos;
    private static int[] tmpPos2;
    /**
     * Countdown to the next background table search while no replay is playing.
     */
    private static int aiTimer;
    /**
     * Table used by the player's current match; resolveEvent redraws and frees it, then sets -1.
     */
    private static int pendingSlot;
    private static ProgressRecord currentConversation;
    /**
     * Last line started, kept even when out of range; loadState uses it to rebuild the dialog.
     */
    private static int conversationId;
    /**
     * Reply chosen in the bottom text, cycled by up and down in state 3.
     */
    private static int currentChoice;
    /**
     * Actor type, not index, of the conversation partner or match opponent; -1 when none.
     */
    private static int currentActor;
    /**
     * Text page now shown in the top panel.
     */
    private static int currentLine;
    /**
     * Stake of the pending match; -1 means no bet was set by a reply.
     */
    public static int betAmount;
    /**
     * How resolveEvent applies the stake: 0 wins and losses move money, 1 only losses do, 2 only
     * shows a message.
     */
    private static int betMode;
    public static int minBet;
    public static int maxBet;
    /**
     * Lines started after a won or lost match; -1 means none.
     */
    private static int winTarget;
    private static int loseTarget;
    /**
     * Text of the last hint found by the fire-key probe, or null.
     */
    private static String hintText;
    private static boolean resumeFlag;
    /**
     * Walk direction per actor: 0 up, 1 right, 2 down, 3 left.
     */
    private int[] actorDirection = null;
    /**
     * Two probe points, x1, y1, x2, y2, filled by canMoveActorTo.
     */
    private int[] probeRect = new int[4];
    private int[] nextPos = new int[2];
    private int[] probePos = new int[2];
    /**
     * Milliseconds per walk frame.
     */
    private int turnSpeed = 200;
    /**
     * Per actor, time left until the next walk frame.
     */
    private int[] actorTurnAccum = null;
    /**
     * Movement carry: update turns elapsed ticks into whole pixels in angleStep and keeps the
     * remainder here.
     */
    private int angleAccum = 0;
    private int angleStep = 1;
    private static int[] tmpPos3;
    /**
     * Fade value for dirty captions; paint sets it to 0 each frame.
     */
    private static int labelFade;
    /**
     * Captions drawn on the bottom bar; updateMenuLabels sets them and marks a side dirty when its
     * text changes.
     */
    private static String leftLabel;
    private static String rightLabel;
    private static int leftLabelMode;
    private static int rightLabelAlign;
    private static boolean leftLabelDirty;
    private static boolean rightLabelDirty;

    /**
     * Maps a code to its display word; any code other than 0 or 1 gives an empty string.
     */
    public static String currencyName(int type) {
        switch (type) {
            case 0:
                return "钱";
            case 1:
                return "杆";
            default:
                return "";
        }
    }

    /**
     * Maps codes 0 to 3 to their display names; any other code gives an empty string.
     */
    public static String getDifficultyName(int type) {
        switch (type) {
            case 0:
                return "标准";
            case 1:
                return "麦斯卡";
            case 2:
                return "帝王杆";
            case 3:
                return "巴特布斯卡";
            default:
                return "";
        }
    }

    /**
     * Turns an actor type into its index in the current level by linear search; the first match
     * wins and -1 means the type is absent.
     */
    private static int indexOfActor(int type) {
        for (int i = 0; i < actorTypes.length; ++i) {
            if (actorTypes[i] == type) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Turns an index back into a type; an index out of range gives type 18, which every row of
     * levelActorIndices contains.
     */
    private static int actorTypeAt(int index) {
        if (index >= 0 && index < actorTypes.length) {
            return actorTypes[index];
        }
        return 18;
    }

    /**
     * Defers the menu rebuild to the next update instead of running it now.
     */
    public static void requestRefresh() {
        needsRefresh = true;
    }

    /**
     * Loads the three animation atlases and takes the named sheets from them, builds the pause
     * menu and the stats panel, and marks the canvas started. The sprite images themselves are
     * loaded later by loadLevelImage through loadAll.
     */
    public LevelScreen() {
        characterAnim = new unnamed.AtlasLoader("/character.is.anim", false, false);

        for (int set = 0; set < 1; ++set) {
            for (int anim = 0; anim < animationNames.length; ++anim) {
                // Each sheet is looked up by a fixed prefix joined to the animation name, so sheet
                // index matches the index in animationNames.
                characterSprites[set][anim] = characterAnim.getSheet("ronnie-" + animationNames[anim]);
            }
        }

        portraitAnim = new unnamed.AtlasLoader("/portraits.is.anim", false, false);
        portraitSprite = portraitAnim.getSheet("portrait");
        ballAnim = new unnamed.AtlasLoader("/smallballs.is.anim", false, false);
        ballSprite = ballAnim.getSheet("ball");
        bubbleSprite = ballAnim.getSheet("bubble");
        initMenus();
        mainMenu.bounds.width = (short) screenWidth;
        mainMenu.bounds.x = 0;
        // Four times the height of frame 0 of the menu bar image, one per button added below, and
        // centred vertically by the next line.
        mainMenu.bounds.height = (short) (4 * GameMainScreen.menuBarImage.getHeight2(0));
        mainMenu.bounds.y = (short) ((screenHeight - mainMenu.bounds.height) / 2);
        mainMenu.addItem(gameMenuItem);
        mainMenu.addItem(continueItem);
        mainMenu.addItem(statsItem);
        mainMenu.addItem(mainMenuItem);
        // The screen receives the menu's item events, handled in onItemEvent.
        mainMenu.listener = this;
        mainMenu.reset();
        updateMenuLabels();
        // The stats panel is built once and shown later by choosing its button in the menu.
        dialogScreen = new StatsPanel(this);
        dialogScreen.listener = this;
        dialogScreen.layout();
        started = true;
    }

    /**
     * In sub mode 1 track 0 is always stopped first and then restarted only when the menu is
     * closed, so opening the menu silences it and closing starts it again.
     */
    public static void updateMusic() {
        if (GameMainScreen.subMode == 1) {
            Sound.stop(0);
        }

        if (!menuOpen && GameMainScreen.subMode == 1) {
            Sound.playTrack(0, 2, true);
        }

    }

    /**
     * Gives the four buttons fresh labels and lays the menu out again; showMainMenu calls it on
     * every opening.
     */
    public static void initMenus() {
        gameMenuItem.label = new Label(GameScreen.font, "游戏菜单");
        continueItem.label = new Label(SceneCanvas.titleFont, "继续");
        statsItem.label = new Label(SceneCanvas.titleFont, "玩家统计");
        mainMenuItem.label = new Label(SceneCanvas.titleFont, "主菜单");
        mainMenu.layout();
        updateMenuLabels();
    }

    /**
     * Called by a container to make itself the shown screen; paint and keyPressed then use it
     * while the menu is open.
     */
    public final void onContainerEvent(unnamed.Container screen) {
        activeScreen = screen;
    }

    /**
     * menuOpen is set before updateMusic so the music stops; pointing activeScreen at the menu
     * makes paint and keyPressed route there.
     */
    private void showMainMenu() {
        menuOpen = true;
        updateMenuLabels();
        updateMusic();
        initMenus();
        mainMenu.reset();
        activeScreen = mainMenu;
    }

    /**
     * Clearing activeScreen and menuOpen returns keys to the walk controls; music and captions
     * follow the closed state.
     */
    public final void closeMenu() {
        menuOpen = false;
        activeScreen = null;
        updateMusic();
        updateMenuLabels();
    }

    /**
     * Buttons are compared by identity, so only the four static buttons are recognised.
     */
    public final void onItemEvent(unnamed.Container screen, unnamed.Button item) {
        if (screen == mainMenu) {
            if (item == continueItem) {
                closeMenu();
            }

            // Shows the stats panel in place of the menu; menuOpen stays true.
            if (item == statsItem) {
                activeScreen = dialogScreen;
            }

            if (item == mainMenuItem) {
                // Progress is saved before the scene changes, and the menu is closed last so music
                // and captions match the closed state.
                GameApp.saveAll();
                Difficulty.restoreFlag = true;
                GameApp.showMainMenu();
                closeMenu();
            }
        }

    }

    /**
     * Multiplies a world value by tileScale in 16.16 and drops the fraction toward zero. With
     * tileScale 32768, a value of 100 becomes 6553600 in fixed point, times one half gives
     * 3276800, and shifting down gives 50; -100 gives -50.
     */
    private static int scaleToScreen(int value) {
        // Rounds toward zero on both sides so negative world coordinates map symmetrically;
        // tileScale is a 16.16 ratio, so with tileScale = 65536 the value comes back unchanged.
        int fixed = value < 0 ? -(-value << 16) : value << 16;
        int scaled = ((tileScale ^ fixed) & 0x8000000) != 0
                ? -(int) ((long) -tileScale * fixed >> 16)
                : (int) ((long) tileScale * fixed >> 16);
        if (scaled < 0) {
            return -(-scaled >> 16);
        }
        return scaled >> 16;
    }

    /**
     * Divides by tileScale to map screen pixels back to world units. With tileScale 32768, a value
     * of 50 becomes 50 << 32 divided by 32768, which is 100 << 16, so the result is 100.
     */
    private static int scaleToWorld(int value) {
        int fixed = value < 0 ? -(-value << 16) : value << 16;
        // Inverse of scaleToScreen: divides by the 16.16 ratio, so tileScale must never be zero; it
        // starts at 65536 and is set from the loaded image.
        int scaled = (int) (((long) fixed << 16) / tileScale);
        if (scaled < 0) {
            return -(-scaled >> 16);
        }
        return scaled >> 16;
    }

    /**
     * Loads the tile image named in the level file, derives the screen tile size and tileScale
     * from it, finishes any deferred table replays, then loads the sprite images. An IOException
     * leaves the previous image and scale in place, while the sprite images are still loaded.
     */
    public final void loadLevelImage() {
        try {
            levelImage = Image.createImage(levelImagePath);
            imageWidth = levelImage.getWidth();
            imageHeight = levelImage.getHeight();
            // The tile image is five tiles wide, so a 320-pixel image gives 64-pixel tiles; width
            // and height are kept equal.
            tileScaledHeight = tileScaledWidth = imageWidth / 5;
            // Screen tile size over world tile size in 16.16; with a tile width of 64 and an image
            // 160 wide this is 32/64, or 32768.
            tileScale = (int) (((long) (tileScaledWidth << 16) << 16) / (tileWidth << 16));
            // Slot replays need tileScaledWidth for sprite placement, so those loaded before the
            // first image load are done here once it is known.
            if (needsReplayLoad) {
                for (int slot = 0; slot < slotCount; ++slot) {
                    new String("/" + slot + ".replay");
                    // A table with a primary actor and a stored replay path reloads that replay;
                    // every other table gets random balls.
                    if (slotPairs[slot][0] != -1 && slotTexts[slot] != null && slotTexts[slot].length() > 0) {
                        loadSlotReplay(slot, slotTexts[slot]);
                    } else {
                        setSlotRandomReplay(slot);
                    }
                }

                // Cleared after the loop so the deferred replays are loaded only once.
                needsReplayLoad = false;
            }
        } catch (IOException e) {
        }

        // The atlases were created without images in the constructor; these calls bring their
        // images in, and unloadLevelImage frees them again.
        characterAnim.loadAll();
        portraitAnim.loadAll();
        ballAnim.loadAll();
    }

    /**
     * Frees the tile image and the sprite images; loadLevelImage must run again before the level
     * is drawn with them.
     */
    public static void unloadLevelImage() {
        levelImage = null;
        characterAnim.releaseAll();
        portraitAnim.releaseAll();
        ballAnim.releaseAll();
    }

    /**
     * The next loadLevel then treats any level as new and places the actors again.
     */
    public static void resetLevelState() {
        levelReady = false;
        currentLevel = -1;
    }

    /**
     * Resets the dialog state on a level change, reads the shared map resource, rebuilds tables
     * and actors through parseLevelMap, builds the reply menus, and on first entry places actors
     * and runs the automatic lines.
     */
    public final void loadLevel(int level) {
        // Flags, dialog labels and conversation lines are rebuilt only when the level number
        // changes; reloading the same level keeps dialog progress.
        boolean levelChanged = level != currentLevel;
        // Any pending reward prompt from before is dropped on every load.
        pendingPrompt = false;
        if (levelChanged) {
            shownFlags = new BitVector(32);
            shownFlags.clear();
            triggeredFlags = new BitVector(32);
            triggeredFlags.clear();
            lockedFlags = new BitVector(32);
            lockedFlags.clear();
            // Both lists are cleared because loadDialog appends to them.
            dialogLabels.removeAllElements();
            conversationLines.removeAllElements();
            // The dialog path is built from the level number, so level 0 reads the file for day 1.
            loadDialog("/day" + (level + 1) + "_" + "ch" + ".dialog");
            // This sentinel means the automatic opening conversation has not been armed; update()
            // sets it to 600 ms on the first idle frame of the player.
            autoTimer = -999999999;
            conversations = null;
            pendingFlags = new BitVector(32);
        }

        // Every load reads from the start of the same resource and takes the first map in it; the
        // level number only selects actors and unlocks.
        InputStream input = Cache.instance.getClass().getResourceAsStream("/all_levels2_1.bin");
        // The stream is read in order: image path, four header ints, then the two layers.
        DataInputStream stream = new DataInputStream(input);
        currentLevel = level;

        try {
            // Header: tile image path, map columns and rows, then tile width and height in world
            // units.
            levelImagePath = stream.readUTF();
            mapCols = stream.readInt();
            mapRows = stream.readInt();
            tileWidth = stream.readInt();
            tileHeight = stream.readInt();
            // Pixel size of the map, used for clamping; a map of 20 columns with 64-unit tiles is
            // 1280 wide.
            mapPixelWidth = mapCols * tileWidth;
            mapPixelHeight = mapRows * tileHeight;
            // The layer is filled cell by cell, each cell holding a tile or the start of a run.
            mapTilesFg = new short[mapRows * mapCols];

            // Both layers are row-major, mapCols wide. A run may go past the end of its row and
            // fill the next row, because the index is linear and col simply passes mapCols.
            for (int row = 0; row < mapRows; ++row) {
                for (int col = 0; col < mapCols; ++col) {
                    mapTilesFg[row * mapCols + col] = stream.readShort();
                    // -275 marks a run: count followed by the repeated tile
                    if (mapTilesFg[row * mapCols + col] == -275) {
                        // Run body: how many cells to fill, then the tile to fill them with.
                        short runLength = stream.readShort();
                        short runTile = stream.readShort();

                        for (int i = 0; i < runLength; ++i) {
                            mapTilesFg[row * mapCols + col + i] = runTile;
                        }

                        // The run has already filled runLength cells, so the loop skips them; a
                        // run of 1 behaves like a single tile.
                        col += runLength - 1;
                    }
                }
            }

            // Logic tile layout: the high nibble (bits 4-7) is the kind and the low nibble is its
            // value; kind 1 is a table slot, kind 2 an actor start, kind 0 the walls and the exit.
            mapTilesLogic = new short[mapRows * mapCols];

            for (int row = 0; row < mapRows; ++row) {
                for (int col = 0; col < mapCols; ++col) {
                    // Same run-length scheme as the drawing layer, read straight after it.
                    mapTilesLogic[row * mapCols + col] = stream.readShort();
                    if (mapTilesLogic[row * mapCols + col] == -275) {
                        short runLength = stream.readShort();
                        short runTile = stream.readShort();

                        for (int i = 0; i < runLength; ++i) {
                            mapTilesLogic[row * mapCols + col + i] = runTile;
                        }

                        col += runLength - 1;
                    }
                }
            }

            // The stream is closed before parsing, since parseLevelMap only reads the arrays.
            stream.close();
            // Builds tables, actor arrays and unlocks from the logic layer just read.
            parseLevelMap(level);
        } catch (IOException e) {
        }

        // The arrays are always rebuilt, so earlier conversation menus are dropped even when the
        // level stays the same.
        int count = actorTypes.length;
        // Sized to the actor count of the level just parsed; each entry is filled by
        // updateConversations.
        conversations = new ProgressRecord[count];
        conditionFlags = new BitVector[count];
        // Runs with the new arrays so every actor except the player gets a menu before the level
        // is shown.
        updateConversations();
        activeMask = 0;
        // Actor placement and the automatic conversations run only once until resetLevelState or
        // leaving through the exit clears levelReady.
        if (!levelReady) {
            // Placement only happens here, guarded by levelReady, so a reload of a running level
            // keeps actor positions.
            initActorPositions(currentLevel);
            int line = autoStartLine;
            // The first automatic line runs only on a level change; the second runs on every
            // entry.
            if (levelChanged && line != -1) {
                // Runs the commands of reply 0 of the automatic line right away, without showing
                // it.
                runConversationEvents(getConversation(line), 0);
            }

            int line2;
            if ((line2 = autoStartLine2) != -1) {
                runConversationEvents(getConversation(line2), 0);
            }

            // Set after the automatic lines so a second load does not place actors or run them
            // again.
            levelReady = true;
        }

    }

    /**
     * Rebuilds every actor's reply menu from the dialog flags, lights markers for actors whose
     * lines became newly available, and starts the lowest locked line that is due.
     */
    private void updateConversations() {
        // Growing pendingFlags clears it, so bits held from earlier passes are lost when the
        // dialog gets longer.
        if (conversationLines.size() > pendingFlags.size()) {
            // The vector grows to one bit per dialog line so the bit operations below line up with
            // line indexes.
            pendingFlags.resize(conversationLines.size());
            pendingFlags.clear();
        }

        int count = actorTypes.length;
        // Actor 0 is the player and never gets a conversation menu.
        for (int actor = 1; actor < count; ++actor) {
            // lineFlags is tested against the type, not the index, because dialog files are
            // written per actor type.
            int type = actorTypeAt(actor);
            // Actors with a destination bit in doneMask are skipped until they arrive, which keeps
            // their menus unchanged while they walk.
            if ((doneMask & 1 << actor) == 0) {
                // The first pass for an actor creates its menu and flag vector; later passes copy
                // the previous flags into pendingFlags so the XOR and AND below can compare old
                // and new.
                if (conversations[actor] == null) {
                    conversations[actor] = ProgressRecord.createSized();
                    conditionFlags[actor] = new BitVector(conversationLines.size());
                } else {
                    pendingFlags.setData(conditionFlags[actor].getData());
                }

                ProgressRecord menu;
                (menu = conversations[actor]).resetCounters();
                // The flags are rebuilt from scratch in the loop below.
                conditionFlags[actor].clear();
                for (int line = 0; line < conversationLines.size(); ++line) {
                    // A line with no flags belongs to nobody; one already shown is released unless
                    // it is the conversation now playing.
                    if (lineFlags[line] == 0) {
                        releaseConversation(line);
                    } else if ((lineFlags[line] & 1 << type) != 0) {
                        // A line already shown is dropped from the cache, since it can no longer
                        // be offered.
                        if (shownFlags.isBitSet(line)) {
                            releaseConversation(line);
                        } else {
                            // Parses the line on first use, so menus only hold lines that can be
                            // offered.
                            ProgressRecord conversation = getConversation(line);
                            // A result of -1 means the line is available at the current level and
                            // money.
                            if (conversation.checkConditions(Difficulty.getLevel(), Difficulty.getMoney()) == -1) {
                                // Locked lines never become menu entries, but they can still be
                                // marked below so the push step can start them.
                                if (!lockedFlags.isBitSet(line)) {
                                    // The entry's label is the line's profile name, copied into
                                    // the menu.
                                    menu.labels[menu.labelCount] = new String(conversation.profileName);
                                    // command 3 in the top byte, line index in the next byte
                                    menu.labelArgs[menu.labelCount][0] &= 0xffffff;
                                    menu.labelArgs[menu.labelCount][0] |= 0x3000000;
                                    menu.labelArgs[menu.labelCount][0] &= ~0xff0000;
                                    menu.labelArgs[menu.labelCount][0] |= line << 16;
                                    // Entries are appended in line order, so the menu lists lines
                                    // by index.
                                    menu.labelCount++;
                                }

                                // Only lines with text pages, or triggered ones, count; a line of
                                // replies only is listed without lighting the marker.
                                if (conversation.nameCount > 0 || triggeredFlags.isBitSet(line)) {
                                    conditionFlags[actor].setBit(line);
                                }
                            }
                        }
                    }
                }

                // After these two calls pendingFlags holds only newly available lines, and any
                // such line lights this actor's marker.
                pendingFlags.performXOR(conditionFlags[actor]);
                // XOR with the new flags leaves bits that changed; AND with the new flags keeps
                // only bits now set, for example old 0110 and new 0011 give 0001.
                pendingFlags.performAND(conditionFlags[actor]);
                if (pendingFlags.anySet()) {
                    activeMask |= 1 << actor;
                }

                // No forced line is started while the player is in a hint (2) or a conversation
                // (3).
                if (actorState[0] != 3 && actorState[0] != 2) {
                    // pendingFlags was consumed above, so it is refilled with this actor's current
                    // lines.
                    pendingFlags.setData(conditionFlags[actor].getData());
                    // Only locked lines are pushed to the player; the lowest index goes first and
                    // is marked shown so it fires once.
                    pendingFlags.performAND(lockedFlags);
                    if (pendingFlags.anySet()) {
                        // The lowest locked line wins; higher ones wait for later passes.
                        int line = pendingFlags.getNextSetBit(0);
                        // Marked shown at once so the next pass does not push the same line again.
                        shownFlags.setBit(line);
                        // Actor 1 always talks where it stands; others first walk over (state 5)
                        // and start the line once they are near.
                        if (actor != 1) {
                            if (!isNear(0, actor)) {
                                // The actor leaves any table before walking over, freeing its
                                // partner too when it was the primary.
                                releaseSlot(actor);
                                // The line is held until state 5 reaches the player and starts it.
                                actorTargetIdx[actor] = line;
                                assignTarget(actor, actorPositions[0]);
                                actorState[actor] = 5;
                                // The loop moves on to the next actor; the line starts later from
                                // update.
                                continue;
                            }
                        }

                        // The line only starts when the player is idle or walking; in other states
                        // it stays marked shown without playing.
                        if (actorState[0] == 0 || actorState[0] == 1) {
                            startConversationSlot(line, actorTypeAt(actor), false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Tests whether two actors are within one tile width on both axes, inclusive; with tileWidth
     * 64 a gap of 64 and 10 counts as near, 65 does not.
     */
    private static boolean isNear(int first, int second) {
        int dx = actorPositions[first][0] - actorPositions[second][0] < 0 ? -(actorPositions[first][0] - actorPositions[second][0]) : actorPositions[first][0] - actorPositions[second][0];
        int dy = actorPositions[first][1] - actorPositions[second][1] < 0 ? -(actorPositions[first][1] - actorPositions[second][1]) : actorPositions[first][1] - actorPositions[second][1];
        // Both axes are compared with tileWidth, so on non-square tiles the vertical reach uses
        // the width too.
        if (dx <= tileWidth && dy <= tileWidth) {
            return true;
        }
        return false;
    }

    /**
     * Reads one level's dialog file into the flags, the label list, per-line flags and offsets,
     * and the shared data block, then fills conversationLines with one entry per line. A missing
     * resource returns at once, leaving the cleared flags and an empty line list.
     */
    private void loadDialog(String path) {
        InputStream input;
        if ((input = getClass().getResourceAsStream(path)) == null) {
            return;
        }

        DataInputStream stream = new DataInputStream(input);
        try {
            // Dialog format: line count, three flag sets, two automatic line indexes (-1 for
            // none), labels, per-line flags, then byte offsets into one data block.
            int lineCount = stream.readInt();
            // The three flag sets are read in this order: shown, triggered, locked.
            shownFlags.load(stream);
            triggeredFlags.load(stream);
            lockedFlags.load(stream);
            autoStartLine = stream.readInt();
            autoStartLine2 = stream.readInt();
            int labelCount = stream.readInt();
            for (int i = 0; i < labelCount; ++i) {
                // Labels are appended, so they are only correct after loadLevel clears the list.
                dialogLabels.addElement(stream.readUTF());
            }

            lineFlags = new int[lineCount];
            for (int i = 0; i < lineCount; ++i) {
                lineFlags[i] = stream.readInt();
            }

            lineDataSize = stream.readInt();
            lineOffsets = new short[lineCount];
            for (int i = 0; i < lineCount; ++i) {
                lineOffsets[i] = stream.readShort();
            }

            // One block holds all lines; each line reads from its offset in lineOffsets.
            lineData = new byte[lineDataSize];
            stream.readFully(lineData);
            stream.close();
            conversationLines.size();
            for (int line = 0; line < lineCount; ++line) {
                ProgressRecord conversation = null;
                // Lines already shown, or with no flags, are kept as null and parsed only when
                // first needed.
                if (!shownFlags.isBitSet(line) && lineFlags[line] != 0) {
                    conversation = parseConversation(line);
                }

                conversationLines.addElement(conversation);
            }
        } catch (IOException e) {
        }
    }

    /**
     * Returns the cached record for a line, parsing and caching it first when the entry is null,
     * so a released line is read again from lineData.
     */
    private static ProgressRecord getConversation(int line) {
        ProgressRecord conversation;
        if ((conversation = (ProgressRecord) conversationLines.elementAt(line)) == null) {
            conversation = parseConversation(line);
            conversationLines.setElementAt(conversation, line);
        }

        return conversation;
    }

    /**
     * Builds a record for one line from its slice of lineData.
     */
    private static ProgressRecord parseConversation(int line) {
        ProgressRecord conversation = ProgressRecord.createEmpty();
        // Each line is read from its offset to the end of the block, so a record has to end
        // itself; offsets are signed shorts and limit the block to 32767 bytes.
        ByteArrayInputStream stream = new ByteArrayInputStream(lineData, lineOffsets[line], lineDataSize - lineOffsets[line]);
        // The record reads its own fields and stops itself; the stream's end bound only limits how
        // far it can go.
        conversation.load(new DataInputStream(stream));
        // The automatic lines are marked ready so running their events does not end the
        // conversation and reset actor states.
        if (line == autoStartLine || line == autoStartLine2) {
            conversation.ready = true;
        }

        return conversation;
    }

    /**
     * Frees the record's arrays and drops it from the cache; getConversation can parse it again
     * when needed.
     */
    private static void releaseConversation(int line) {
        ProgressRecord conversation;
        // The conversation now playing is never released, because currentConversation still points
        // at it.
        if ((conversation = (ProgressRecord) conversationLines.elementAt(line)) != null && conversation != currentConversation) {
            conversation.releaseArrays();
            conversationLines.setElementAt(null, line);
        }
    }

    /**
     * The spot where the shooter stands. A flipped slot is 2x3 tiles (vertical) and shoots from 12
     * px above the top; an unflipped slot is 3x2 and shoots from 12 px left, centred on the other
     * axis.
     */
    private static void computeSlotPos(int[] out, int slot) {
        // With 64-unit tiles and 24-unit pads, a flipped table at column 2 row 3 has left 152, top
        // 216, width 80 and height 144, so the spot is (192, 204); unflipped at the same tile,
        // width 144 and height 80 give (140, 256).
        int left = slotPositions[slot][0] * tileWidth + tilePadX;
        int top = slotPositions[slot][1] * tileHeight + tilePadY;
        int width = (slotFlipMask & 1 << slot) != 0 ? 2 * tileWidth - 2 * tilePadX : 3 * tileWidth - 2 * tilePadY;
        int height = (slotFlipMask & 1 << slot) != 0 ? 3 * tileHeight - 2 * tilePadY : 2 * tileHeight - 2 * tilePadX;
        out[0] = (slotFlipMask & 1 << slot) != 0 ? left + width / 2 : left - 12;
        out[1] = (slotFlipMask & 1 << slot) != 0 ? top - 12 : top + height / 2;
    }

    /**
     * The side spot where the waiting partner stands, 24 px past the right edge for vertical
     * tables or 24 px above for horizontal ones.
     */
    private static void computeSideSpot(int[] out, int slot) {
        // For the flipped table at column 2 row 3 with 64-unit tiles, left 152 plus width 80 plus
        // 24 gives x 256 and top 216 plus 72 gives y 288.
        int left = slotPositions[slot][0] * tileWidth + tilePadX;
        int top = slotPositions[slot][1] * tileHeight + tilePadY;
        int width = (slotFlipMask & 1 << slot) != 0 ? 2 * tileWidth - 2 * tilePadX : 3 * tileWidth - 2 * tilePadY;
        int height = (slotFlipMask & 1 << slot) != 0 ? 3 * tileHeight - 2 * tilePadY : 2 * tileHeight - 2 * tilePadX;
        out[0] = (slotFlipMask & 1 << slot) != 0 ? left + width + 24 : left + width / 2;
        out[1] = (slotFlipMask & 1 << slot) != 0 ? top + height / 2 : top - 24;
    }

    /**
     * Gives the same point for both orientations: 12 units left of and above the cloth's top-left
     * corner, such as (140, 204) for a table at column 2 row 3 with 64-unit tiles.
     */
    private static void computeCornerSpot(int[] out, int slot) {
        int left = slotPositions[slot][0] * tileWidth + tilePadX;
        int top = slotPositions[slot][1] * tileHeight + tilePadY;
        int flippedX = slotFlipMask & 1 << slot;
        out[0] = left - 12;
        int flippedY = slotFlipMask & 1 << slot;
        out[1] = top - 12;
    }

    /**
     * Slot count is the highest slot value + 1, so up to 16 slots; a gap in the numbers leaves a
     * slot at position (0, 0).
     */
    private void parseLevelMap(int level) {
        // The first pass only finds the highest slot number, so the arrays below can be sized
        // before positions are read.
        slotCount = 0;

        for (int row = 0; row < mapRows; ++row) {
            for (int col = 0; col < mapCols; ++col) {
                // A logic tile of 0x23 has kind 2 and value 3.
                int kind = (mapTilesLogic[row * mapCols + col] & 0xf0) >> 4;
                int value = 0;
                if (kind == 1) {
                    // Keeps the maximum of slot value plus one; slot values 0, 1 and 4 give a
                    // count of 5.
                    slotCount = slotCount > (mapTilesLogic[row * mapCols + col] & 0xf) + 1 ? slotCount : (mapTilesLogic[row * mapCols + col] & 0xf) + 1;
                }
            }
        }

        slotPositions = new int[slotCount][2];
        slotTargetPos = new int[slotCount][2];
        // actorTypes is the level's entry in levelActorIndices; an actor's index in it is also the
        // value of the kind-2 tile that places it, and the bit it uses in activeMask and doneMask.
        actorPositions = new int[actorCount = (actorTypes = levelActorIndices[level]).length][2];
        actorPrevPositions = new int[actorCount][2];
        actorAnimIndex = new int[actorCount];
        actorFacing = new int[actorCount];
        actorState = new int[actorCount];
        actorTimers = new int[actorCount];
        actorTargetIdx = new int[actorCount];
        actorLinkedTarget = new int[actorCount];

        // Every actor starts with its own random delay, so actors do not all move at once.
        for (int actor = 0; actor < actorCount; ++actor) {
            // Idle actors first wander after 20-60 s.
            actorTimers[actor] = Match.randomInRange(20000, 60000);
            // No actor follows another at the start.
            actorLinkedTarget[actor] = -1;
        }

        // Bit per slot already placed; row-major order makes the first tile found each table's
        // top-left corner.
        int placedSlots = 0;
        // Starting at the extremes lets the first exit tile found set both bounds.
        leftBound = mapCols;
        rightBound = 0;
        slotFlipMask = 0;
        activeMask = 0;
        doneMask = 0;

        for (int row = 0; row < mapRows; ++row) {
            for (int col = 0; col < mapCols; ++col) {
                int kind = (mapTilesLogic[row * mapCols + col] & 0xf0) >> 4;
                int value = mapTilesLogic[row * mapCols + col] & 0xf;
                switch (kind) {
                    case 0:
                        // Value 1 marks the exit point.
                        if (value == 1) {
                            // For a tile at column 4, row 9 with 64-unit tiles this gives (288,
                            // 704) after the offsets below.
                            playerPos[0] = col * tileWidth;
                            playerPos[1] = row * tileHeight;
                            playerPos[0] += tileWidth / 2;
                            // The exit point sits half a tile into the exit column and two tiles
                            // below its row.
                            playerPos[1] += tileHeight << 1;
                        }

                        // Only exit tiles in the last four rows set the range the barman (actor 1)
                        // may wander over.
                        if (value == 9 && row > mapRows - 5) {
                            if (col < leftBound) {
                                leftBound = col;
                            }

                            if (col > rightBound) {
                                rightBound = col;
                            }
                        }
                        break;
                    case 1:
                        // Later tiles of the same table are skipped so only the corner sets its
                        // position.
                        if ((placedSlots & 1 << value) == 0) {
                            slotPositions[value][0] = col;
                            slotPositions[value][1] = row;
                            // A slot tile whose value also appears two tiles to the right is 3
                            // wide (horizontal); otherwise it is 2 wide and the flip bit is set.
                            // The check reads past the row end on the last two columns.
                            if (mapTilesLogic[row * mapCols + col + 2] != mapTilesLogic[row * mapCols + col]) {
                                slotFlipMask |= 1 << value;
                            }

                            placedSlots |= 1 << value;
                        }
                        break;
                    case 2:
                        // Actors are centred on their tile horizontally and stand on the bottom
                        // edge of the tile.
                        actorPositions[value][0] = col * tileWidth + tileWidth / 2;
                        // Placement uses tileWidth for the row too, which only matches row *
                        // tileHeight on square tiles.
                        actorPositions[value][1] = (row + 1) * tileWidth;
                        break;
                    default:
                        break;
                }
            }
        }

        // The barman's range is narrowed by one column on each side of the exit tiles.
        leftBound++;
        rightBound--;
        // Per-actor walk data is sized to this level's actor count.
        actorTargetPos = new int[actorCount][2];
        actorTurnAccum = new int[actorCount];
        actorDirection = new int[actorCount];
        actorRetryDir = new int[actorCount];
        actorPendingId = new int[actorCount];

        for (int actor = 0; actor < actorCount; ++actor) {
            // No blocked direction is pending at the start.
            actorRetryDir[actor] = -1;
        }

        for (int slot = 0; slot < slotCount; ++slot) {
            // Initial shooter spots; refreshCurrentSlot later moves them to the cue ball.
            computeSlotPos(slotTargetPos[slot], slot);
        }

        slotStates = new int[slotCount];
        // Sixteen ball positions per slot: ball b of slot s is at index s * 16 + b.
        spriteOffsets = new int[slotCount << 4][2];
        slotCounters = new int[slotCount];
        slotSpriteIds = new int[slotCount];
        slotMasks = new int[slotCount];
        slotTexts = new String[slotCount];
        // Table replay data starts empty; loadSlotReplay or setSlotRandomReplay fills it later.
        slotFrameLists = new Vector[slotCount];
        slotPackedData = new byte[slotCount][];
        slotFrameIndex = new int[slotCount];
        slotPairs = new int[slotCount][2];

        for (int slot = 0; slot < slotCount; ++slot) {
            // Every table starts with no actors.
            slotPairs[slot][0] = -1;
            slotPairs[slot][1] = -1;
        }

        if (tileScaledWidth == 0) {
            // Without a screen tile size computeSlotSprites cannot place balls, so loading is
            // deferred to loadLevelImage.
            needsReplayLoad = true;
        }

        // Reaching a level also unlocks the names for all earlier levels.
        for (int i = 0; i <= level; ++i) {
            Difficulty.unlockMask |= unlockMasks[i];
        }

    }

    /**
     * Places actors that the map left at (0, 0) by rule and records every actor's home in
     * actorPrevPositions; actors placed by the map keep their tile spot as home.
     */
    private void initActorPositions(int level) {
        for (int actor = 0; actor < actorCount; ++actor) {
            int type = actorTypeAt(actor);
            // Actors without a kind-2 tile stay near (0, 0) and are placed by rule; this spot also
            // becomes their home in actorPrevPositions.
            if (actorPositions[actor][0] > -16 && actorPositions[actor][0] < 16 && actorPositions[actor][1] > -16 && actorPositions[actor][1] < 16) {
                // The player (type 0), and type 4 on levels 0 and 6, enter at the exit and walk
                // two tiles up; everyone else takes a computed home.
                if (type != 0 && (type != 4 || level == 0 || level == 6)) {
                    // The barman stands between the bounds and faces frame 0; others stand in a
                    // row facing frame 2.
                    if (type == 1) {
                        computeActorPos(actor, actorPositions[actor]);
                        actorAnimIndex[1] = 4;
                        actorFacing[1] = 0;
                    } else {
                        computeActorPos(actor, actorPositions[actor]);
                        actorAnimIndex[actor] = 4;
                        actorFacing[actor] = 2;
                    }
                } else {
                    // The player enters at the exit point and walks two tiles up; type 4 starts
                    // one tile lower and aims one tile to the left, so with the exit at (288, 704)
                    // and 64-unit tiles it starts at (288, 768) and walks to (224, 576).
                    actorPositions[actor][0] = playerPos[0];
                    actorPositions[actor][1] = playerPos[1] + (type == 4 ? tileHeight : 0);
                    tmpPos[0] = playerPos[0] - (type == 4 ? tileWidth : 0);
                    tmpPos[1] = playerPos[1] - 2 * tileHeight;
                    assignTarget(actor, tmpPos);
                }

                // Home is always the computed spot, even for actors that walk in from the exit.
                computeActorPos(actor, actorPrevPositions[actor]);
            } else {
                // An actor placed by the map treats its tile spot as home.
                actorPrevPositions[actor][0] = actorPositions[actor][0];
                actorPrevPositions[actor][1] = actorPositions[actor][1];
            }
        }

    }

    /**
     * Computes an actor's default home: the barman centred between the wander bounds on the bottom
     * row, others in a line above.
     */
    private static void computeActorPos(int actor, int[] out) {
        int type;
        if ((type = actorTypeAt(actor)) == 1) {
            // With bounds 3 and 9 and 64-unit tiles the barman stands at x 384, 16 units below the
            // top of the last row.
            out[0] = (leftBound + rightBound) * tileWidth / 2;
            out[1] = (mapRows - 1) * tileHeight + 16;
            return;
        }

        // Other actors stand in a row half a tile apart, two rows above the bottom.
        out[0] = (leftBound - 3 + actor) * tileWidth / 2;
        // With 10 rows of 64 units the line stands at y 480; x for actor 2 with leftBound 3 is 64.
        out[1] = (mapRows - 2) * tileHeight - tileHeight / 2;
    }

    /**
     * Returns the first table whose either place holds the actor, or -1.
     */
    private static int findSlotForActor(int actor) {
        for (int slot = 0; slot < slotCount; ++slot) {
            if (slotPairs[slot][0] == actor || slotPairs[slot][1] == actor) {
                return slot;
            }
        }

        return -1;
    }

    /**
     * Returns the first table where the actor is the primary shooter, or -1.
     */
    private static int findSlotForPrimary(int actor) {
        for (int slot = 0; slot < slotCount; ++slot) {
            if (slotPairs[slot][0] == actor) {
                return slot;
            }
        }

        return -1;
    }

    /**
     * Removing a primary clears the whole slot; removing the partner only empties the second
     * place.
     */
    private static void releaseSlot(int actor) {
        // Only the first matching table changes.
        for (int slot = 0; slot < slotCount; ++slot) {
            if (slotPairs[slot][0] == actor) {
                clearSlot(slot);
                return;
            }

            if (slotPairs[slot][1] == actor) {
                slotPairs[slot][1] = -1;
                actorState[actor] = 0;
                actorTimers[actor] = 0;
                return;
            }
        }

    }

    /**
     * Returns -1 both when the actor sits at no table and when its table has no partner.
     */
    private static int getPartnerActor(int actor) {
        for (int slot = 0; slot < slotCount; ++slot) {
            if (slotPairs[slot][0] == actor) {
                return slotPairs[slot][1];
            }

            if (slotPairs[slot][1] == actor) {
                return slotPairs[slot][0];
            }
        }

        return -1;
    }

    /**
     * True when the actor holds either place at any table.
     */
    private static boolean isActorLinked(int actor) {
        for (int slot = 0; slot < slotCount; ++slot) {
            if (slotPairs[slot][0] == actor || slotPairs[slot][1] == actor) {
                return true;
            }
        }

        return false;
    }

    /**
     * Both actors become idle with a zero timer, so they pick a new action on their next idle
     * frame.
     */
    private static void clearSlot(int slot) {
        if (slotPairs[slot][0] != -1) {
            int actor = slotPairs[slot][0];
            actorState[actor] = 0;
            actorTimers[slotPairs[slot][0]] = 0;
        }

        if (slotPairs[slot][1] != -1) {
            int actor = slotPairs[slot][1];
            actorState[actor] = 0;
            actorTimers[slotPairs[slot][1]] = 0;
        }

        slotPairs[slot][0] = -1;
        slotPairs[slot][1] = -1;
        // State 1 means the table shows random balls and is free to be taken.
        slotStates[slot] = 1;
    }

    private static void linkSlot(int slot, int first, int second) {
        // Overwrites both places without resetting the old occupants; callers that need them idle
        // clear the table first.
        slotPairs[slot][0] = first;
        slotPairs[slot][1] = second;
    }

    /**
     * Loads a replay file into the table, takes the ball layout from its first frame for the
     * static sprites, and records the path so the table can be restored after a reload.
     */
    private static void loadSlotReplay(int slot, String path) {
        // Loading a replay swaps GameScreen.currentRecords to a new vector, keeps it as the slot's frames
        // and then restores the old one.
        Vector savedLines = GameScreen.currentRecords;
        GameScreen.currentRecords = new Vector();
        // On failure the table keeps its old state and path, but activeSlot is still reset below.
        if (GameApp.loadResource(path)) {
            // The stored path is what saveState writes and loadLevelImage and loadState load
            // again.
            slotTexts[slot] = new String(path);
            slotStates[slot] = 2;
            slotFrameLists[slot] = GameScreen.currentRecords;
            // The first frame gives the ball layout used for the static sprites.
            GameScreen.state.load((byte[]) slotFrameLists[slot].elementAt(0));
            // Keeps a packed copy of the first frame's state for this table.
            slotPackedData[slot] = GameScreen.state.save();
            computeSlotSprites(slot);
            // The style comes from the game mode left by the load.
            slotSpriteIds[slot] = GameScreen.gameMode;
        }

        // Resetting activeSlot makes advanceSlot pick again from its first candidate.
        activeSlot = -1;
        GameScreen.currentRecords = savedLines;
    }

    /**
     * Gives a table random balls: state 1, a random sprite style, and the starting layout from a
     * reset state.
     */
    private static void setSlotRandomReplay(int slot) {
        slotStates[slot] = 1;
        slotSpriteIds[slot] = Match.randomInRange(1, 2);
        GameScreen.state.reset();
        // Ball positions come from the reset state, so every random table shows the starting
        // layout.
        computeSlotSprites(slot);
        activeSlot = -1;
    }

    /**
     * Converts the current ball layout held by Match into screen positions on this table's cloth;
     * GameScreen.state must already hold the table's layout when this runs.
     */
    private static void computeSlotSprites(int slot) {
        int left = scaleToScreen(slotPositions[slot][0] * tileWidth + tilePadX);
        int top = scaleToScreen(slotPositions[slot][1] * tileHeight + tilePadY);
        boolean flipped = (slotFlipMask & 1 << slot) != 0;
        // Sizes use screen tile sizes minus scaled pads, so the result is in screen pixels for
        // paint.
        int width = flipped ? 2 * tileScaledWidth - scaleToScreen(2 * tilePadX) : 3 * tileScaledWidth - scaleToScreen(2 * tilePadY);
        int height = flipped ? 3 * tileScaledHeight - scaleToScreen(2 * tilePadY) : 2 * tileScaledHeight - scaleToScreen(2 * tilePadX);

        for (int ball = 0; ball < Match.spriteCount; ++ball) {
            if ((Match.spriteMask & 1 << ball) != 0) {
                // table coordinates mapped to 0..1 in 16.16 fixed point
                scratchPos[0] = (int) (((long) Match.spriteCoords[ball][0] << 16) / 3374769L);
                if (flipped) {
                    // Shifting by 32768 moves the range to 0 to 1, so a ball at the table centre
                    // lands at one half.
                    scratchPos[0] = -scratchPos[0] + 32768;
                } else {
                    scratchPos[0] = scratchPos[0] + 32768;
                }

                scratchPos[1] = (int) (((long) Match.spriteCoords[ball][1] << 16) / 6341884L) + 32768;
                // Flipped tables are drawn vertically, so the two axes swap and x is mirrored.
                int axis = (slotFlipMask & 1 << slot) != 0 ? 0 : 1;
                // On a horizontal table axis is 1, so the second table coordinate is spread over
                // the width and becomes screen x; a centre ball on a cloth 144 wide lands 72
                // pixels from its left edge.
                scratchPos[axis] *= width;
                scratchPos[axis] = (scratchPos[axis] < 0 ? -(-scratchPos[axis] >> 16) : scratchPos[axis] >> 16) + left;
                scratchPos[1 - axis] *= height;
                scratchPos[1 - axis] = (scratchPos[1 - axis] < 0 ? -(-scratchPos[1 - axis] >> 16) : scratchPos[1 - axis] >> 16) + top;
                // Stored at slot times 16 plus ball, so ball 3 of table 2 is entry 35.
                spriteOffsets[(slot << 4) + ball][0] = scratchPos[axis];
                spriteOffsets[(slot << 4) + ball][1] = scratchPos[1 - axis];
            }
        }

        // Only balls present in this layout are drawn.
        slotMasks[slot] = Match.spriteMask;
    }

    /**
     * Copies the active table's frames into the shared replay player, seeks to the saved frame,
     * and moves the table's shooter spot to where the cue ball now is.
     */
    private void refreshCurrentSlot() {
        Match.matchState = 5;
        // The shared record list is overwritten, so only one table can play at a time.
        GameScreen.copyVector(slotFrameLists[activeSlot], GameScreen.currentRecords);
        // Playback resumes at this table's saved frame index.
        GameScreen.startAt(slotFrameIndex[activeSlot]);
        // The cue ball (sprite 0) sets where the shooter has to stand.
        Court.transform(tmpPos2, Match.spriteCoords[0], GameScreen.cameraOffset);
        int slot = activeSlot;
        int left = slotPositions[slot][0] * tileWidth + tilePadX;
        int top = slotPositions[slot][1] * tileHeight + tilePadY;
        boolean flipped = (slotFlipMask & 1 << slot) != 0;
        // This uses world tile size minus scaled pads, so world and screen units are mixed here,
        // unlike computeSlotSprites.
        int width = flipped ? 2 * tileWidth - scaleToScreen(2 * tilePadX) : 3 * tileWidth - scaleToScreen(2 * tilePadY);
        int height = flipped ? 3 * tileHeight - scaleToScreen(2 * tilePadY) : 2 * tileHeight - scaleToScreen(2 * tilePadX);

        // Same mapping as in computeSlotSprites, applied to the cue ball position only.
        scratchPos[0] = (int) (((long) tmpPos2[0] << 16) / 3374769L);
        if (flipped) {
            scratchPos[0] = -scratchPos[0] + 32768;
        } else {
            scratchPos[0] = scratchPos[0] + 32768;
        }

        scratchPos[1] = (int) (((long) tmpPos2[1] << 16) / 6341884L) + 32768;
        int axis = (slotFlipMask & 1 << slot) != 0 ? 0 : 1;
        scratchPos[axis] *= width;
        scratchPos[axis] = (scratchPos[axis] < 0 ? -(-scratchPos[axis] >> 16) : scratchPos[axis] >> 16) + left;
        scratchPos[1 - axis] *= height;
        scratchPos[1 - axis] = (scratchPos[1 - axis] < 0 ? -(-scratchPos[1 - axis] >> 16) : scratchPos[1 - axis] >> 16) + top;
        // The new spot is where advanceSlot checks that the shooter stands.
        slotTargetPos[slot][0] = scratchPos[axis];
        slotTargetPos[slot][1] = scratchPos[1 - axis];
    }

    /**
     * Picks the next visible table with a replay, plays one frame if its shooter is in place, and
     * otherwise pauses that table, sends the shooter there and tries further tables.
     */
    private void advanceSlot(int depth) {
        // Search goes round from the next slot and only picks tables in state 2 or 3 that are on
        // screen; if none is found the current one stays.
        for (int step = 1; step < slotCount; ++step) {
            // With four tables and activeSlot 2 the search checks 3, 0 and then 1.
            int slot = (step + activeSlot) % slotCount;
            if (slotStates[slot] == 2 || slotStates[slot] == 3) {
                int left = slotPositions[slot][0] * tileWidth;
                int top = slotPositions[slot][1] * tileHeight;
                int right = left + ((slotFlipMask & 1 << slot) != 0 ? 2 * tileWidth : 3 * tileWidth);
                int bottom = top + ((slotFlipMask & 1 << slot) != 0 ? 3 * tileHeight : 2 * tileHeight);
                // A table counts as visible when any part of its scaled rectangle overlaps the
                // screen.
                if (scaleToScreen(right) + mapOffsetX > 0 && scaleToScreen(left) + mapOffsetX < screenWidth && scaleToScreen(bottom) + mapOffsetY > 0 && scaleToScreen(top) + mapOffsetY < screenHeight) {
                    activeSlot = slot;
                    break;
                }
            }
        }

        // Nothing is done until a table has been picked.
        if (activeSlot == -1) {
            return;
        }

        if (slotStates[activeSlot] == 2) {
            // Re-syncs the shared player with this table before checking the shooter.
            refreshCurrentSlot();
        }

        int shooter = slotPairs[activeSlot][0];
        int opponent = slotPairs[activeSlot][1];
        boolean inPlace;
        if (shooter != -1) {
            int slot = activeSlot;
            int dx = actorPositions[shooter][0] - slotTargetPos[slot][0] < 0 ? -(actorPositions[shooter][0] - slotTargetPos[slot][0]) : actorPositions[shooter][0] - slotTargetPos[slot][0];
            int dy = actorPositions[shooter][1] - slotTargetPos[slot][1] < 0 ? -(actorPositions[shooter][1] - slotTargetPos[slot][1]) : actorPositions[shooter][1] - slotTargetPos[slot][1];
            // The shooter is in place within 1 px on both axes; a slot with no shooter counts as
            // in place.
            inPlace = (dx > dy ? dx : dy) <= 1;
        } else {
            // Without a shooter the replay simply plays.
            inPlace = true;
        }

        boolean playing = inPlace;
        // A table with the player at it is never played in the background.
        if (shooter == 0 || opponent == 0) {
            playing = false;
        }

        if (!playing) {
            // The paused table waits until its shooter reaches the spot.
            slotStates[activeSlot] = 3;
            // The shooter walks over only when not already walking and not the player; state 4
            // makes it aim on arrival.
            if ((doneMask & 1 << shooter) == 0 && shooter != 0) {
                assignTarget(shooter, slotTargetPos[activeSlot]);
                actorState[shooter] = 4;
            }

            // depth stops the recursion after slotCount tries when no table can be played.
            if (depth < slotCount) {
                // Each failed table passes to the next, at most slotCount times.
                advanceSlot(depth + 1);
                return;
            }
        } else {
            if (slotStates[activeSlot] != 2) {
                // A paused table switching back to play is re-synced once.
                slotStates[activeSlot] = 2;
                refreshCurrentSlot();
            }

            // Background replays loop by wrapping the frame index; an empty frame list would
            // divide by zero.
            slotFrameIndex[activeSlot] = (slotFrameIndex[activeSlot] + 1) % slotFrameLists[activeSlot].size();
        }

    }

    /**
     * Outcome 0 is a win and 1 a loss; money changes only when matchState is not 4, and a -1
     * betAmount means no bet.
     */
    public static void resolveEvent(int outcome) {
        // Set when a follow-up line takes over the actors; otherwise both go back to idle or
        // walking below.
        boolean handled = false;
        if (pendingSlot != -1) {
            // The match's final ball layout is copied to the table before it is freed.
            computeSlotSprites(pendingSlot);
            clearSlot(pendingSlot);
        }

        // The match table is released whatever the outcome.
        pendingSlot = -1;
        GameScreen.message = "";
        // The player stands, facing frame 0.
        actorAnimIndex[0] = 4;
        actorFacing[0] = 0;
        currentActor = eventActor;
        // Money and follow-up lines are skipped for match type 1 and when no opponent is recorded.
        if (Match.matchState != 1 && currentActor != -1) {
            int actor = indexOfActor(currentActor);
            if (outcome == 0) {
                if (Match.matchState != 4) {
                    // A stake of 75 in mode 0 adds 75 on a win; mode 2 only shows a message.
                    if (betAmount > 0 && betMode == 0) {
                        Difficulty.addMoney(betAmount);
                        GameScreen.message = new StringBuffer().append("赢得").append(betAmount).toString();
                    } else if (betMode == 2) {
                        GameScreen.message = new StringBuffer().append("双倍").append(betAmount).toString();
                    }
                }

                if (winTarget != -1 && currentActor != -1) {
                    // The opponent is put in a conversation before the win line starts.
                    actorState[actor] = 3;
                    startConversationSlot(winTarget, currentActor, false);
                    handled = true;
                }
            } else if (outcome == 1) {
                if (Match.matchState != 4) {
                    // Losses take the stake in modes 0 and 1, so a stake of 75 removes 75.
                    if (betAmount > 0 && (betMode == 0 || betMode == 1)) {
                        Difficulty.addMoney(-betAmount);
                        GameScreen.message = new StringBuffer().append("输").append(betAmount).toString();
                    } else if (betMode == 2) {
                        GameScreen.message = new StringBuffer().append("对手获得").append(betAmount).toString();
                    }
                }

                if (loseTarget != -1 && currentActor != -1) {
                    actorState[actor] = 3;
                    startConversationSlot(loseTarget, currentActor, false);
                    handled = true;
                }
            }
        }

        if (!handled) {
            int actor = indexOfActor(currentActor);
            // Without a follow-up conversation, the opponent goes back to walking (1) if it still
            // has a target, else idle (0).
            actorState[actor] = (doneMask & 1 << actor) != 0 ? 1 : 0;
            // The opponent's next idle action comes after one second.
            actorTimers[actor] = 1000;
            currentActor = -1;
            // Bit 0 of doneMask says the player still has a walk target.
            actorState[0] = (doneMask & 1) != 0 ? 1 : 0;
            needsRefresh = true;
        }

        // The stake and mode are cleared so the next match starts without a bet.
        betAmount = -1;
        betMode = 0;
        // pendingNext reverts to 1 round for the next match.
        pendingNext = 1;
    }

    /**
     * Opens the actor's current reply menu as a conversation with that actor's type.
     */
    private void interactWith(int actor) {
        playConversation(conversations[actor], actorTypeAt(actor));
    }

    /**
     * conversationId is recorded even for an index out of range, but only a valid index plays.
     */
    private static void startConversationSlot(int line, int actorType, boolean flag) {
        conversationId = line;
        if (line >= 0 && line < conversationLines.size()) {
            playConversation(getConversation(line), actorType);
        }

    }

    /**
     * Starts a conversation: sets up the dialog panels, puts the player and the actor into state
     * 3, clears the bet, and shows either the first text page or the first reply. A record with no
     * replies does nothing and leaves every state as it was.
     */
    private static void playConversation(ProgressRecord conversation, int actorType) {
        if (conversation.labelCount <= 0) {
            return;
        }

        GameScreen.init(conversation, portraitSprite, bubbleSprite, actorType, actorType, 0, 0);
        currentConversation = conversation;
        currentActor = actorType;
        // The actor is found by type, so it must be in the current level.
        int actor = indexOfActor(actorType);
        // An actor already shooting (state 4) keeps its table through the conversation.
        if (actorState[actor] != 4) {
            int slot;
            if ((slot = findSlotForActor(actor)) != -1) {
                // Leaving the table idles both players there before the actor enters the
                // conversation.
                releaseSlot(actor);
            }

            actorState[actor] = 3;
        }

        actorState[0] = 3;
        // Bets always start cleared; only a command 13 in the chosen reply sets one.
        betAmount = -1;
        betMode = 0;
        // Lines with names show their text pages first; the choices appear after the last page.
        if (currentConversation.nameCount > 0) {
            showLineText(currentConversation, 0);
            return;
        }

        // Without text pages the speaker is the conversation's actor.
        computeLineActor(currentConversation, 0);
        if (currentConversation.labelCount > 0) {
            showLine(currentConversation, 0);
        }
    }

    /**
     * Shows one reply in the bottom text; up and down in state 3 call this with the new choice.
     */
    private static void showLine(ProgressRecord conversation, int choice) {
        currentChoice = choice;
        GameScreen.showBottomText(conversation.labels[choice], 0, 0);
    }

    private static void computeLineActor(ProgressRecord conversation, int line) {
        // values holds the speaker per text page; -1 falls back to the conversation's actor.
        if ((speakerActor = conversation.nameCount > 0 ? (int) conversation.values[line] : -1) == -1) {
            speakerActor = currentActor;
        }

    }

    /**
     * Shows one text page with its speaker, reveals any actor names the page mentions, and after
     * the last page also shows reply 0.
     */
    private static void showLineText(ProgressRecord conversation, int line) {
        currentLine = line;
        computeLineActor(conversation, line);
        GameScreen.showTopText(conversation.names[currentLine], speakerActor, speakerActor);
        // Upper-casing the page once lets each actor's name be found with a plain indexOf.
        String upper = conversation.names[currentLine].toUpperCase();
        int count = actorTypes.length;

        // reveal the names of actors mentioned in the line
        for (int actor = 0; actor < count; ++actor) {
            int type = actorTypeAt(actor);
            // The text is compared in upper case, so playerNames has to be in upper case to match.
            if (upper.indexOf(TournamentScreen.teamNames[type]) != -1) {
                // Revealing a name sets its type bit, which paint checks before drawing the name.
                Difficulty.unlockMask |= 1 << type;
            }
        }

        if (currentLine == conversation.nameCount - 1) {
            // With a single page, page 0 is also the last, so the first reply shows at once.
            showLine(currentConversation, 0);
        }

    }

    /**
     * Runs the commands tied to the chosen reply; each arg has the command in bits 24-31 and up to
     * three 8-bit arguments, or a 16-bit amount in the low half.
     */
    private void runConversationEvents(ProgressRecord conversation, int choice) {
        // The previous bet is cleared before the reply's own commands can set a new one.
        betAmount = -1;
        betMode = 0;
        // Match settings go back to their defaults each time; later commands in the same list
        // override them.
        overlayAlpha = 100;
        Match.targetPoints = 5;
        Match.holdBall = true;
        Match.timer = 20;
        GameScreen.levelEnd = 2;
        GameScreen.level = 1;
        boolean chained = false;
        boolean autoStart = conversation.ready;
        // A reply with no arguments only resets the defaults above and then ends the conversation
        // below.
        if (conversation.labelArgs[choice] != null) {
            for (int i = 0; i < conversation.labelArgs[choice].length; ++i) {
                int arg;
                int command;
                // top byte is the command, the lower bytes are its arguments
                switch (command = (arg = conversation.labelArgs[choice][i]) >> 24) {
                    case 1:
                    case 2:
                        // The amount sits in the low 16 bits, so 0x01000032 adds 50 and 0x02000032
                        // takes 50.
                        Difficulty.addMoney(command == 1 ? arg & 0xffff : -(arg & 0xffff));
                        break;
                    case 3:
                        // The chained line opens at once, and the conversation stays open below.
                        startConversationSlot(arg >> 16 & 0xff, currentActor, false);
                        chained = true;
                        break;
                    case 4: {
                        // Layout: match type in bits 16 to 23, game mode in bits 8 to 15, opponent
                        // type in bits 0 to 7.
                        int actorType = arg & 0xff;
                        int actor = indexOfActor(actorType);
                        int slot;
                        // The player's table is reused first, then the opponent's, then the free
                        // one nearest the player.
                        if ((slot = findSlotForActor(0)) == -1) {
                            slot = findSlotForActor(actor);
                        }

                        if (slot == -1) {
                            // The search measures from the player's position.
                            slot = findFreeSlot(0, actor);
                        }

                        if (slot != -1) {
                            int type = arg >> 16 & 0xff;
                            int extra = arg >> 8 & 0xff;
                            // Clearing idles the table's old occupants before the player and
                            // opponent take it.
                            clearSlot(slot);
                            linkSlot(slot, 0, actor);
                            eventActor = actorType;
                            eventArg = extra;
                            eventType = type;
                            eventTarget = slot;
                            // State 7 sends both to the table; they start the match once both
                            // reach state 8.
                            actorState[0] = 7;
                            actorState[actor] = 7;
                        }
                        break;
                    }
                    case 10: {
                        shownFlags.clearBit(arg >> 16 & 0xff);
                        int second;
                        if ((second = arg >> 8 & 0xff) > 0) {
                            shownFlags.clearBit(second);
                        }

                        int third;
                        if ((third = arg & 0xff) > 0) {
                            shownFlags.clearBit(third);
                        }
                        break;
                    }
                    case 11: {
                        // Marks up to three lines shown, removing them from menus; the same zero
                        // rule applies.
                        shownFlags.setBit(arg >> 16 & 0xff);
                        int second;
                        if ((second = arg >> 8 & 0xff) > 0) {
                            shownFlags.setBit(second);
                        }

                        int third;
                        if ((third = arg & 0xff) > 0) {
                            shownFlags.setBit(third);
                        }
                        break;
                    }
                    case 12: {
                        winTarget = arg >> 16 & 0xff;
                        loseTarget = arg >> 8 & 0xff;
                        int end;
                        // The end value is stored plus one, so 0 leaves levelEnd as it was and 3
                        // sets it to 2.
                        if ((end = arg & 0xff) > 0) {
                            end--;
                            GameScreen.levelEnd = end;
                            GameScreen.level = 1;
                        }
                        break;
                    }
                    case 13:
                        // 0x00020064 gives a stake of 100 in mode 2.
                        betAmount = arg & 0xffff;
                        betMode = arg >> 16 & 0xff;
                        break;
                    case 14: {
                        int replayIndex = arg >> 16 & 0xff;
                        String path;
                        if (replayIndex != 0) {
                            // Label index 0 means a random replay, so the first label is never
                            // used as a replay name.
                            path = new String("/" + (String) dialogLabels.elementAt(replayIndex) + ".replay");
                        } else {
                            int random = Match.randomInRange(1, 3);
                            path = new String("/" + random + ".replay");
                        }

                        // Actor and partner types are stored + 1 so that 0 can mean none.
                        int actor = indexOfActor((arg >> 8 & 0xff) - 1);
                        int partnerType = arg & 0xff;
                        int partner = -1;
                        if (partnerType > 0) {
                            partner = indexOfActor(partnerType - 1);
                        }

                        int slot;
                        // The actor's own table is reused first, then the partner's, then a free
                        // one.
                        if ((slot = findSlotForPrimary(actor)) == -1 && partner != -1) {
                            slot = findSlotForPrimary(partner);
                        }

                        if (slot != -1) {
                            int first;
                            // Anyone else already at that table is sent back to idle.
                            if ((first = slotPairs[slot][0]) != -1 && first != actor && first != partner) {
                                actorState[first] = 0;
                                actorTimers[first] = 0;
                            }

                            int second;
                            if ((second = slotPairs[slot][1]) != -1 && second != actor && second != partner) {
                                actorState[second] = 0;
                                actorTimers[second] = 0;
                            }
                        } else {
                            slot = findFreeSlot(actor, partner);
                        }

                        if (slot != -1) {
                            // The table is reassigned even when it was found through the partner.
                            linkSlot(slot, actor, partner);
                            loadSlotReplay(slot, path);
                            // The primary walks to the corner spot and the partner to the side
                            // spot of the table.
                            computeCornerSpot(actorTargetPos[actor], slot);
                            assignTarget(actor, actorTargetPos[actor]);
                            if (partner != -1) {
                                computeSideSpot(actorTargetPos[partner], slot);
                                assignTarget(partner, actorTargetPos[partner]);
                            }
                        }
                        break;
                    }
                    case 16:
                        // The value is taken from bits 16 to 23.
                        overlayAlpha = arg >> 16 & 0xff;
                        break;
                    case 17: {
                        int actor = indexOfActor(arg >> 16 & 0xff);
                        // The actor leaves any table first, then walks to the exit point.
                        releaseSlot(actor);
                        assignTarget(actor, playerPos);
                        break;
                    }
                    case 18:
                        // A random reward up to the current level plus one; pendingPrompt is read
                        // outside this screen.
                        RewardScreen.rewardValue = Match.randomInRange(1, currentLevel + 1);
                        pendingPrompt = true;
                        break;
                    case 19: {
                        // The default actor is the conversation's; a non-zero low byte names
                        // another type, stored plus one.
                        int actor = indexOfActor(currentActor);
                        int target;
                        if ((target = arg & 0xff) > 0) {
                            actor = indexOfActor(target - 1);
                        }

                        int[] destination = new int[2];
                        // The player and barman move relative to their own position, every other
                        // actor relative to the exit point.
                        destination[0] = actor != 0 && actor != 1 ? playerPos[0] : actorPositions[actor][0];
                        destination[1] = actor != 0 && actor != 1 ? playerPos[1] : actorPositions[actor][1];
                        // Offsets are stored with a +128 bias, allowing moves of -128..127 px.
                        destination[0] += (arg >> 16 & 0xff) - 128;
                        // Low bytes 0x90 and 0x70 move by +16 and -16.
                        destination[1] += (arg >> 8 & 0xff) - 128;
                        assignTarget(actor, destination);
                        break;
                    }
                    case 20:
                        // Only raises the stored day, never lowers it.
                        Difficulty.highestDay = (arg >> 16 & 0xff) > Difficulty.highestDay ? arg >> 16 & 0xff : Difficulty.highestDay;
                        break;
                    case 21: {
                        int line = arg >> 16 & 0xff;
                        int actor = indexOfActor(arg >> 8 & 0xff);
                        // The line starts once this actor waits at its table (state 6) and the
                        // player is idle.
                        actorPendingId[actor] = line;
                        break;
                    }
                    case 22: {
                        int minimum = arg & 0xffff;
                        // Tops money up to a minimum; it never takes any away.
                        if (Difficulty.getMoney() < minimum) {
                            Difficulty.addMoney(minimum - Difficulty.getMoney());
                        }
                        break;
                    }
                    case 23:
                        // The end value is taken directly here, unlike command 12.
                        GameScreen.levelEnd = arg >> 16 & 0xff;
                        if ((arg >> 8 & 0xff) > 0) {
                            GameScreen.level = 2;
                            break;
                        }

                        GameScreen.level = 1;
                        break;
                    case 24:
                        // Read by state 8 as the round limit of the next match.
                        pendingNext = arg >> 16 & 0xff;
                        break;
                    case 25:
                        Match.targetPoints = arg >> 16 & 0xff;
                        // A non-zero byte sets holdBall, which state 7 uses to decide who shoots
                        // first.
                        Match.holdBall = (arg >> 8 & 0xff) > 0;
                        break;
                    case 26: {
                        int actor = indexOfActor(arg >> 16 & 0xff);
                        int target = indexOfActor(arg >> 8 & 0xff);
                        // The actor keeps following until command 27 stops it.
                        actorState[actor] = 9;
                        actorLinkedTarget[actor] = target;
                        break;
                    }
                    case 27: {
                        int actor = indexOfActor(arg >> 16 & 0xff);
                        // Clears any walk target so the actor stands at once.
                        clearActorTarget(actor);
                        actorState[actor] = 0;
                        actorLinkedTarget[actor] = -1;
                        break;
                    }
                    case 28:
                        Match.timer = arg >> 16 & 0xff;
                        break;
                    default:
                        break;
                }
            }
        }

        // A chained line keeps the conversation open; otherwise the actor returns to idle, the
        // shooting wait (6) or its walk, and the player is freed.
        if (!chained && !autoStart) {
            // An actor at a table goes to state 6 to wait for its partner; others go idle.
            int nextState = 0;
            int actor = indexOfActor(currentActor);
            // While a match is being set up (player in state 7) the states set by command 4 are
            // kept.
            if (actorState[0] != 7) {
                if (isActorLinked(actor)) {
                    nextState = 6;
                }

                // A follower started by command 26 keeps state 9.
                if (actorState[actor] != 9) {
                    actorState[actor] = (doneMask & 1 << actor) != 0 ? 1 : nextState;
                }

                actorState[0] = (doneMask & 1) != 0 ? 1 : 0;
                needsRefresh = true;
            }

            // The marker and the actor's short idle delay are set in both branches of the check
            // above.
            activeMask &= ~(1 << actor);
            actorTimers[actor] = 1000;
            currentActor = -1;
            currentConversation = null;
        }

    }

    /**
     * Returns the nearest usable table to actor `first`, measured to the table's top-left corner,
     * or -1 if none qualifies. Ties keep the lower slot, since only a strictly smaller distance
     * replaces the best.
     */
    private static int findFreeSlot(int first, int second) {
        int best = -1;
        int bestDistance = 9999999;

        for (int slot = 0; slot < slotCount; ++slot) {
            // Only free or idle tables (state 0 or 1) that are empty or already held by one of the
            // pair are chosen, nearest to `first` by the larger axis distance.
            if ((slotPairs[slot][0] == -1 || slotPairs[slot][0] == first || slotPairs[slot][0] == second) && (slotStates[slot] == 1 || slotStates[slot] == 0)) {
                int dx = actorPositions[first][0] - slotPositions[slot][0] * tileWidth < 0 ? -(actorPositions[first][0] - slotPositions[slot][0] * tileWidth) : actorPositions[first][0] - slotPositions[slot][0] * tileWidth;
                int dy = actorPositions[first][1] - slotPositions[slot][1] * tileHeight < 0 ? -(actorPositions[first][1] - slotPositions[slot][1] * tileHeight) : actorPositions[first][1] - slotPositions[slot][1] * tileHeight;
                int distance = dx > dy ? dx : dy;
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = slot;
                }
            }
        }

        return best;
    }

    /**
     * Returns the blocking tile or -1. Points are clamped into the map. Wall tiles block a 14-px
     * band (38 for kind 0 value 10) along map edges and the fixed inner walls of level 2.
     */
    private static int checkTileBlocked(int px, int py) {
        // Clamping keeps points off the map inside the edge tiles, so moving off the map is
        // blocked by the edge walls.
        int clampedX = px < 0 ? 0 : (px > mapPixelWidth - 1 ? mapPixelWidth - 1 : px);
        int clampedY = py < 0 ? 0 : (py > mapPixelHeight - 1 ? mapPixelHeight - 1 : py);
        // With 64-unit tiles, point (150, 70) is column 2, row 1, offset (22, 6).
        int col = clampedX / tileWidth;
        int row = clampedY / tileHeight;
        int offsetX = clampedX % tileWidth;
        int offsetY = clampedY % tileHeight;
        short tile = mapTilesLogic[row * mapCols + col];
        int kind = (mapTilesLogic[row * mapCols + col] & 0xf0) >> 4;
        int value = mapTilesLogic[row * mapCols + col] & 0xf;
        switch (kind) {
            case 0:
                switch (value) {
                    case 8: {
                        // Level 2 has fixed inner walls at columns 2 and 9 for rows 1 to 6, and
                        // along rows 6 and 7.
                        boolean leftWall = col == 0 || currentLevel == 2 && row < 7 && row > 0 && col == 2;
                        boolean rightWall = col == mapCols - 1 || currentLevel == 2 && row < 7 && row > 0 && col == 9;
                        if (leftWall && offsetX < 14) {
                            return tile;
                        }

                        boolean topWall = row == 0 || currentLevel == 2 && row == 7;
                        if (topWall && offsetY < 14) {
                            return tile;
                        }

                        if (rightWall && offsetX > tileWidth - 14) {
                            return tile;
                        }

                        boolean bottomWall = row == mapRows - 1 || currentLevel == 2 && row == 6;
                        if (bottomWall && offsetY > tileHeight - 14) {
                            return tile;
                        }
                        break;
                    }
                    case 9:
                        // Only the top row of exit tiles is partly open: its lower 32 px block;
                        // deeper exit tiles block fully.
                        if (mapTilesLogic[(row - 1) * mapCols + col] != 9) {
                            // The last 32 units of the tile block, so actors can reach the upper
                            // part.
                            if (offsetY > tileHeight - 32) {
                                return tile;
                            }
                            break;
                        }

                        return tile;
                    case 10: {
                        boolean leftWall = col == 0 || currentLevel == 2 && row < 7 && row > 0 && col == 2;
                        boolean rightWall = col == mapCols - 1 || currentLevel == 2 && row < 7 && row > 0 && col == 9;
                        if (leftWall && offsetX < 38) {
                            return tile;
                        }

                        if (row == 0 && offsetY < 38) {
                            return tile;
                        }

                        if (rightWall && offsetX > tileWidth - 38) {
                            return tile;
                        }

                        boolean bottomWall = row == mapRows - 1 || currentLevel == 2 && row == 6;
                        if (bottomWall && offsetY > tileHeight - 38) {
                            return tile;
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            case 1: {
                int slot = value;
                // The table body blocks inside a 20-px margin on each side.
                int left = slotPositions[slot][0] * tileWidth + 20;
                // With 64-unit tiles a horizontal table blocks a body 152 by 88 units, strictly
                // inside the margin.
                int top = slotPositions[slot][1] * tileHeight + 20;
                int width = (slotFlipMask & 1 << slot) != 0 ? 2 * tileWidth - 40 : 3 * tileWidth - 40;
                int height = (slotFlipMask & 1 << slot) != 0 ? 3 * tileHeight - 40 : 2 * tileHeight - 40;
                if (clampedX > left && clampedX < left + width && clampedY > top && clampedY < top + height) {
                    return tile;
                }
                break;
            }
            case 3:
                switch (value) {
                    // Values 1 and 3 block the bottom 32 units of their tile, value 2 the top 20.
                    case 1:
                        if (tileHeight - offsetY < 32) {
                            return tile;
                        }
                        break;
                    case 2:
                        if (offsetY < 20) {
                            return tile;
                        }
                        break;
                    case 3:
                        if (tileHeight - offsetY < 32) {
                            return tile;
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }

        return -1;
    }

    /**
     * Tests two probe points a short step ahead of the actor; the move is open only when neither
     * hits a blocking tile.
     */
    private boolean canMoveActorTo(int actor, int direction) {
        // Actor 1 is never tested against walls.
        if (actor == 1) {
            return true;
        }

        int[] rect = this.probeRect;
        // The probes read the actor's current position, not the position after the step.
        int[] position = actorPositions[actor];
        switch (direction) {
            case 0:
                // Probes are a 12-wide segment 12 px ahead: 0 up, 1 right, 2 down, 3 left.
                rect[0] = position[0] - 6;
                rect[1] = position[1] - 12;
                rect[2] = position[0] + 6;
                rect[3] = position[1] - 12;
                break;
            case 1:
                rect[0] = position[0] + 12;
                rect[1] = position[1] - 6;
                rect[2] = position[0] + 12;
                rect[3] = position[1] + 6;
                break;
            case 2:
                rect[0] = position[0] - 6;
                rect[1] = position[1] + 12;
                rect[2] = position[0] + 6;
                rect[3] = position[1] + 12;
                break;
            case 3:
                rect[0] = position[0] - 12;
                rect[1] = position[1] - 6;
                rect[2] = position[0] - 12;
                rect[3] = position[1] + 6;
                break;
            default:
                break;
        }

        // Both ends of the segment must be clear, so a wall touching either side blocks the move.
        if (checkTileBlocked(this.probeRect[0], this.probeRect[1]) == -1 && checkTileBlocked(this.probeRect[2], this.probeRect[3]) == -1) {
            return true;
        }
        return false;
    }

    /**
     * Advances the walk frame by elapsed time and moves the actor one step of angleStep pixels in
     * its direction; only the player is checked against walls here.
     */
    private void moveActor(int actor) {
        boolean stepped = false;
        // Elapsed frame time counts the delay down; the loop below refills it in steps of
        // turnSpeed.
        this.actorTurnAccum[actor] -= Cache.frameTime;

        // Each 200 ms of elapsed time advances the walk frame once.
        while (this.actorTurnAccum[actor] < 0) {
            this.actorTurnAccum[actor] += this.turnSpeed;
            stepped = true;
        }

        this.nextPos[0] = actorPositions[actor][0];
        this.nextPos[1] = actorPositions[actor][1];
        if (stepped) {
            // The walk frame advances at most once per call, even when several periods have
            // passed.
            actorFacing[actor] = (actorFacing[actor] + 1) % 4;
        }

        // The step size comes from update's movement carry, the same for every actor in a frame.
        switch (this.actorDirection[actor]) {
            case 0:
                this.nextPos[1] -= this.angleStep;
                break;
            case 1:
                this.nextPos[0] += this.angleStep;
                break;
            case 2:
                this.nextPos[1] += this.angleStep;
                break;
            case 3:
                this.nextPos[0] -= this.angleStep;
                break;
            default:
                break;
        }

        // Standing (4) and shooting (5) sheets never move the actor, though the walk frame still
        // cycles.
        if (actorAnimIndex[actor] < 4) {
            // Only the player is checked for walls here; other actors are steered through
            // steerActor's probes.
            if (actor != 0) {
                actorPositions[actor][0] = this.nextPos[0];
                actorPositions[actor][1] = this.nextPos[1];
                return;
            }

            if (this.canMoveActorTo(actor, this.actorDirection[actor])) {
                actorPositions[actor][0] = this.nextPos[0];
                actorPositions[actor][1] = this.nextPos[1];
            }
        }

    }

    /**
     * Chooses a direction toward the actor's target, keeping the current one when it is open,
     * detouring sideways when all wanted directions are blocked, and then moves the actor.
     */
    private void steerActor(int actor) {
        int[] target = actorTargetPos[actor];
        int[] position = actorPositions[actor];
        int dx = target[0] - position[0];
        int dy = target[1] - position[1];
        // bit per direction: 1 up, 2 right, 4 down, 8 left
        int wanted = 0;
        // A dead zone of 1 unit on each axis stops jitter around the target.
        if (dx > 1) {
            wanted = 2;
        } else if (dx < -1) {
            wanted = 8;
        }

        if (dy > 1) {
            wanted |= 4;
        } else if (dy < -1) {
            wanted |= 1;
        }

        if (wanted == 0) {
            // Within 1 unit on both axes the actor has arrived: the target bit clears and it
            // stands.
            clearActorTarget(actor);
        } else {
            // After a detour the blocked direction is tried again first; until it opens, the
            // detour direction is kept.
            if (actorRetryDir[actor] != -1) {
                // The remembered direction is used alone when open; otherwise the detour direction
                // is kept.
                if (this.canMoveActorTo(actor, actorRetryDir[actor])) {
                    wanted = 1 << actorRetryDir[actor];
                    actorRetryDir[actor] = -1;
                } else {
                    wanted = 1 << this.actorDirection[actor];
                }
            }

            int direction = -1;
            int open = 0;

            // Collects every wanted direction that is open right now.
            while ((direction = FixedPoint.getNextSetBit(wanted, direction)) != -1) {
                if (this.canMoveActorTo(actor, direction)) {
                    open |= 1 << direction;
                }
            }

            int chosen;
            if (open == 0) {
                int detour = -1;
                int sidestep = -1;
                // A random start order keeps actors from always detouring the same way.
                boolean forward = Match.randomInRange(0, 100) < 50;

                while ((detour = pickDirection(wanted, detour, forward)) != -1) {
                    int sideMask = 0;
                    switch (detour) {
                        case 0:
                        case 2:
                            // Up/down blocked: try right or left (mask 10); left/right blocked:
                            // try up or down (mask 5).
                            sideMask = 10;
                            break;
                        case 1:
                        case 3:
                            sideMask = 5;
                            break;
                        default:
                            break;
                    }

                    sidestep = -1;
                    // The first open side step for this blocked direction ends the search.
                    while ((sidestep = FixedPoint.getNextSetBit(sideMask, sidestep)) != -1 && !this.canMoveActorTo(actor, sidestep)) {
                    }

                    if (sidestep != -1) {
                        break;
                    }
                }

                if (detour == -1 || sidestep == -1) {
                    // With no way round, the target is dropped as if reached.
                    doneMask &= ~(1 << actor);
                } else {
                    // The blocked direction is remembered so the next steps try it again first.
                    actorRetryDir[actor] = detour;
                    chosen = sidestep;
                    actorAnimIndex[actor] = chosen;
                    this.actorDirection[actor] = chosen;
                }
            } else {
                // Keeping the current direction while it stays open stops an actor from switching
                // every frame when both axes are open.
                if ((open & 1 << this.actorDirection[actor]) != 0) {
                    chosen = this.actorDirection[actor];
                } else {
                    chosen = pickDirection(open, -1, Match.randomInRange(0, 100) < 50);
                }

                actorAnimIndex[actor] = chosen;
                this.actorDirection[actor] = chosen;
            }
        }

        // The actor is moved even on arrival, but moveActor leaves a standing actor in place.
        this.moveActor(actor);
    }

    private static void assignTarget(int actor, int[] target) {
        // A bit set in doneMask means the actor still has a target; it is cleared on arrival.
        doneMask |= 1 << actor;
        // The target is copied, so callers may reuse their array afterwards.
        actorTargetPos[actor][0] = target[0];
        actorTargetPos[actor][1] = target[1];
        actorFacing[actor] = 0;
        // Every caller gets state 1; state 7 sets its target directly instead to keep its own
        // state.
        actorState[actor] = 1;
    }

    /**
     * Gives the stand frame for facing from one point toward another; the larger axis wins, and on
     * a tie the vertical axis decides.
     */
    private static int directionBetween(int[] from, int[] to) {
        int[] delta = new int[]{to[0] - from[0], to[1] - from[1]};
        // The names are reversed from the walk directions (3 when to is right, 0 when below); the
        // results index the stand frames.
        if ((delta[0] < 0 ? -delta[0] : delta[0]) > (delta[1] < 0 ? -delta[1] : delta[1])) {
            if (delta[0] > 0) {
                return 3;
            }
            return 1;
        }

        if (delta[1] > 0) {
            return 0;
        }
        return 2;
    }

    /**
     * Ends the walk: the target bit clears and the actor switches to the standing sheet.
     */
    private static void clearActorTarget(int actor) {
        doneMask &= ~(1 << actor);
        actorAnimIndex[actor] = 4;
        actorFacing[actor] = 0;
    }

    /**
     * Returns the next set bit after `previous`, going up or down by the flag; callers start with
     * -1 and loop until -1 comes back.
     */
    private static int pickDirection(int mask, int previous, boolean forward) {
        if (forward) {
            return FixedPoint.getNextSetBit(mask, previous);
        }
        return FixedPoint.getPrevSetBit(mask, previous);
    }

    private static int[] getSlotPos(int slot) {
        // Uses the cue ball (index slot * 16) in world units.
        tmpPos3[0] = scaleToWorld(spriteOffsets[slot << 4][0]);
        tmpPos3[1] = scaleToWorld(spriteOffsets[slot << 4][1]);
        // The shared array is overwritten by each call, so callers must use the result before
        // calling again.
        return tmpPos3;
    }

    /**
     * Runs one frame: rebuilds menus when asked, advances timers and the movement carry, steps the
     * background replay, runs each actor's state, and places the camera. Nothing runs while the
     * menu is open.
     */
    public final void update() {
        if (menuOpen) {
            return;
        }

        if (needsRefresh) {
            try {
                // A failure while rebuilding is swallowed so the frame continues; the flag is
                // cleared either way.
                updateConversations();
            } catch (Exception e) {
            }

            needsRefresh = false;
        }

        tickAccum += Cache.frameTime;
        if (tickAccum > blinkPeriod) {
            blinkOn = !blinkOn;
            tickAccum -= blinkPeriod;
        }

        angleAccum += Cache.frameTicks;
        // angleAccum is kept in 16.16 and multiplied by 36 (0x240000), so angleStep is whole
        // pixels moved this frame and the remainder is carried forward.
        int stepFixed = ((angleAccum ^ 0x240000) & 0x8000000) != 0 ? -(int) (-angleAccum * 2359296L >> 16) : (int) (angleAccum * 2359296L >> 16);
        angleStep = stepFixed < 0 ? -(-stepFixed >> 16) : stepFixed >> 16;
        // With angleAccum 2000 the step is 72000 >> 16, which is 1 pixel, and 1820 is taken back,
        // leaving 180 for the next frame.
        angleAccum -= (int) (((long) (angleStep < 0 ? -(-angleStep << 16) : angleStep << 16) << 16) / 2359296L);
        shimmerPhase += Cache.frameTicks;

        // The phase wraps within 0..65536 for the marker pulse.
        while (shimmerPhase < 0) {
            shimmerPhase += 65537;
        }

        while (shimmerPhase > 65536) {
            shimmerPhase -= 65537;
        }

        // Fires once, 600 ms after the player is first idle, and opens actor 1's first menu entry.
        if (autoTimer > 0 && (autoTimer -= Cache.frameTime) <= 0) {
            // The menu of actor type 1 is used, and its first entry holds the line index in bits
            // 16 to 23, as written by updateConversations.
            int actor = indexOfActor(1);
            ProgressRecord menu = conversations[actor];
            int arg = menu.labelArgs[0][0];
            startConversationSlot(arg >> 16 & 0xff, 1, false);
        }

        if (activeSlot != -1 && slotStates[activeSlot] == 2) {
            // A playing replay steps each frame; otherwise a table search runs once per second.
            Match.levelLocked = false;
            GameScreen.state.update();
            // While the shared state reports phase 6 the table's balls follow it each frame; any
            // other phase moves playback on through advanceSlot.
            if (GameScreen.state.phase != 6) {
                this.advanceSlot(0);
            } else {
                computeSlotSprites(activeSlot);
                slotMasks[activeSlot] = Match.spriteMask;
            }
        } else if ((aiTimer -= Cache.frameTime) < 0) {
            // Resetting to one second limits the search to once per second while no replay plays.
            aiTimer = 1000;
            this.advanceSlot(0);
        }

        for (int actor = 0; actor < actorCount; ++actor) {
            switch (actorState[actor]) {
                case 0: {
                    if (actor == 0) {
                        boolean walking;
                        // While keyHeld is set the player does not walk this frame.
                        if (keyHeld) {
                            walking = false;
                        } else {
                            walking = true;
                            // Key bits are tested left, right, up, down; the last one set wins, so
                            // down overrides up.
                            if ((keyState & 2) != 0) {
                                actorAnimIndex[0] = this.actorDirection[0] = 3;
                            }

                            if ((keyState & 4) != 0) {
                                actorAnimIndex[0] = this.actorDirection[0] = 1;
                            }

                            if ((keyState & 1) != 0) {
                                actorAnimIndex[0] = this.actorDirection[0] = 0;
                            }

                            if ((keyState & 8) != 0) {
                                actorAnimIndex[0] = this.actorDirection[0] = 2;
                            }

                            if ((keyState & 2048) != 0) {
                                // Pointer drag direction, normalized; 46341 is about cos 45
                                // degrees in 16.16, separating the four directions.
                                this.nextPos[0] = lastPointerX - pointerX < 0 ? -(-(lastPointerX - pointerX) << 16) : (lastPointerX - pointerX) << 16;
                                this.nextPos[1] = lastPointerY - pointerY < 0 ? -(-(lastPointerY - pointerY) << 16) : (lastPointerY - pointerY) << 16;
                                Vec2.normalize(this.nextPos, this.nextPos);
                                // Horizontal is tested first; anything not clearly left, right or
                                // down is treated as up.
                                if (this.nextPos[0] < -46341) {
                                    actorAnimIndex[0] = this.actorDirection[0] = 3;
                                } else if (this.nextPos[0] > 46341) {
                                    actorAnimIndex[0] = this.actorDirection[0] = 1;
                                } else if (this.nextPos[1] > 46341) {
                                    actorAnimIndex[0] = this.actorDirection[0] = 2;
                                } else {
                                    actorAnimIndex[0] = this.actorDirection[0] = 0;
                                }
                            }

                            if ((keyState & 16) != 0) {
                                // The probe point is 16 units ahead of the player in its walk
                                // direction, clamped into the map below.
                                int[] probe = this.probePos;
                                probe[0] = actorPositions[0][0];
                                probe[1] = actorPositions[0][1];
                                switch (this.actorDirection[0]) {
                                    case 0:
                                        probe[1] -= 16;
                                        break;
                                    case 1:
                                        probe[0] += 16;
                                        break;
                                    case 2:
                                        probe[1] += 16;
                                        break;
                                    case 3:
                                        probe[0] -= 16;
                                        break;
                                    default:
                                        break;
                                }

                                int probeX = this.probePos[0];
                                int probeY = this.probePos[1];
                                probeX = probeX < 0 ? 0 : (probeX > mapPixelWidth - 1 ? mapPixelWidth - 1 : probeX);
                                probeY = probeY < 0 ? 0 : (probeY > mapPixelHeight - 1 ? mapPixelHeight - 1 : probeY);
                                // Starts at 1, so the player never finds itself.
                                int other = 1;

                                probeSearch:
                                while (true) {
                                    // When no actor is near the probe point, the tile under it is
                                    // used; its kind decides a hint, the bar (value 9) or a table.
                                    if (other >= actorCount) {
                                        int col = probeX / tileWidth;
                                        int row = probeY / tileHeight;
                                        int kind = (mapTilesLogic[row * mapCols + col] & 0xf0) >> 4;
                                        int value = mapTilesLogic[row * mapCols + col] & 0xf;
                                        hintText = null;
                                        switch (kind) {
                                            case 0:
                                                switch (value) {
                                                    case 8:
                                                        hintText = "墙";
                                                        break;
                                                    case 9:
                                                        // The bar tile opens the barman's menu (actor index
                                                        // 1) and ends the search.
                                                        this.interactWith(1);
                                                        break probeSearch;
                                                    case 10:
                                                        hintText = "我要有个好的位置";
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                break;
                                            case 1:
                                                // A table opens the menu of its primary shooter, if
                                                // any.
                                                if (slotPairs[value][0] != -1) {
                                                    this.interactWith(slotPairs[value][0]);
                                                }
                                                break;
                                            case 3:
                                                switch (value) {
                                                    case 1:
                                                        hintText = "好好表演下";
                                                        break;
                                                    case 2:
                                                        hintText = "我得到了一个球杆";
                                                        break;
                                                    case 3:
                                                        hintText = "我要加点赌注";
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                break;
                                            default:
                                                break;
                                        }

                                        if (hintText != null) {
                                            // A hint puts the player in state 2 until fire is
                                            // pressed again.
                                            actorState[0] = 2;
                                            GameScreen.init(null, portraitSprite, bubbleSprite, 0, 0, -1, -1);
                                            GameScreen.showTopText(hintText, 0, 0);
                                        }
                                        break;
                                    }

                                    // Another actor within 12 units of the probe point on both
                                    // axes, and not walking, is talked to.
                                    if ((probeX - actorPositions[other][0] < 0 ? -(probeX - actorPositions[other][0]) : probeX - actorPositions[other][0]) < 12
                                            && (probeY - actorPositions[other][1] < 0 ? -(probeY - actorPositions[other][1]) : probeY - actorPositions[other][1]) < 12
                                            && (doneMask & 1 << other) == 0) {
                                        this.interactWith(other);
                                        break;
                                    }

                                    other++;
                                }

                                // The fire press is consumed so it does not also act in the next
                                // state.
                                keyState = 0;
                                walking = false;
                            }

                            // 2079 covers the four direction bits, the pointer bit and the fire
                            // bit.
                            if ((keyState & 2079) == 0) {
                                walking = false;
                            }

                            if (autoTimer == -999999999) {
                                // Arms the opening conversation on the first idle frame of the
                                // player.
                                autoTimer = 600;
                            }
                        }

                        if (walking) {
                            this.moveActor(0);
                        }
                        break;
                    }

                    // Every other idle actor counts down to its next action.
                    actorTimers[actor] -= Cache.frameTime;
                    int[] home = actorPrevPositions[actor];
                    int[] position = actorPositions[actor];
                    if (actorTimers[actor] <= 0) {
                        if (actor == 1) {
                            // The barman picks a new column every 600 ms and walks there along its
                            // current row.
                            actorTimers[actor] = 600;
                            int column = Match.randomInRange(leftBound, rightBound);
                            int[] destination = new int[2];
                            destination[0] = column * tileWidth + tileWidth / 2;
                            destination[1] = actorPositions[actor][1];
                            assignTarget(actor, destination);
                            break;
                        }

                        // A new random delay of 20 to 60 seconds is set before deciding what to
                        // do.
                        actorTimers[actor] = Match.randomInRange(20000, 60000);
                        // Idle actors at home (within 2 px) join a table that is waiting for a
                        // partner or start one at a free table; away from home they go back.
                        if (((home[0] - position[0] < 0 ? -(home[0] - position[0]) : home[0] - position[0])
                                > (home[1] - position[1] < 0 ? -(home[1] - position[1]) : home[1] - position[1])
                                ? (home[0] - position[0] < 0 ? -(home[0] - position[0]) : home[0] - position[0])
                                : (home[1] - position[1] < 0 ? -(home[1] - position[1]) : home[1] - position[1])) <= 2) {
                            // Looks for a table whose primary waits without a partner.
                            int nearest = -1;
                            int bestDistance = 9999999;

                            for (int slot = 0; slot < slotCount; ++slot) {
                                if (slotPairs[slot][0] != -1 && slotPairs[slot][1] == -1) {
                                    int dx = actorPositions[actor][0] - slotPositions[slot][0] * tileWidth < 0 ? -(actorPositions[actor][0] - slotPositions[slot][0] * tileWidth) : actorPositions[actor][0] - slotPositions[slot][0] * tileWidth;
                                    int dy = actorPositions[actor][1] - slotPositions[slot][1] * tileHeight < 0 ? -(actorPositions[actor][1] - slotPositions[slot][1] * tileHeight) : actorPositions[actor][1] - slotPositions[slot][1] * tileHeight;
                                    int distance = dx > dy ? dx : dy;
                                    if (distance < bestDistance) {
                                        bestDistance = distance;
                                        nearest = slot;
                                    }
                                }
                            }

                            if (nearest != -1) {
                                // The actor takes the free place, walks to the side spot and
                                // enters state 6 on arrival.
                                slotPairs[nearest][1] = actor;
                                computeSideSpot(actorTargetPos[actor], nearest);
                                assignTarget(actor, actorTargetPos[actor]);
                                break;
                            }

                            int freeSlot;
                            // With no waiting table, the actor takes a free table alone with a
                            // random replay.
                            if ((freeSlot = findFreeSlot(actor, actor)) != -1) {
                                linkSlot(freeSlot, actor, -1);
                                int replay = Match.randomInRange(1, 4);
                                loadSlotReplay(freeSlot, new String("/" + replay + ".replay"));
                                computeCornerSpot(actorTargetPos[actor], freeSlot);
                                assignTarget(actor, actorTargetPos[actor]);
                            }
                            break;
                        }

                        int slot;
                        if ((slot = findSlotForActor(actor)) != -1) {
                            // Going home empties the partner place of the actor's table.
                            slotPairs[slot][1] = -1;
                        }

                        // Walking home resets the state to 1; on arrival it goes idle or waits if
                        // still at a table.
                        assignTarget(actor, home);
                        break;
                    }

                    boolean atHome = ((home[0] - position[0] < 0 ? -(home[0] - position[0]) : home[0] - position[0])
                            > (home[1] - position[1] < 0 ? -(home[1] - position[1]) : home[1] - position[1])
                            ? (home[0] - position[0] < 0 ? -(home[0] - position[0]) : home[0] - position[0])
                            : (home[1] - position[1] < 0 ? -(home[1] - position[1]) : home[1] - position[1])) <= 2;
                    // Actors at home face the player when within 50 px, else actor type 8 when
                    // within 50 px, else actor 1.
                    int companionIndex = indexOfActor(8);
                    int[] lookAt = null;
                    // The barman always faces the player.
                    if (actor == 1) {
                        lookAt = actorPositions[0];
                    } else if (atHome) {
                        if (((actorPositions[0][0] - position[0] < 0 ? -(actorPositions[0][0] - position[0]) : actorPositions[0][0] - position[0])
                                > (actorPositions[0][1] - position[1] < 0 ? -(actorPositions[0][1] - position[1]) : actorPositions[0][1] - position[1])
                                ? (actorPositions[0][0] - position[0] < 0 ? -(actorPositions[0][0] - position[0]) : actorPositions[0][0] - position[0])
                                : (actorPositions[0][1] - position[1] < 0 ? -(actorPositions[0][1] - position[1]) : actorPositions[0][1] - position[1])) < 50) {
                            lookAt = actorPositions[0];
                        } else if (actor != companionIndex && companionIndex != -1
                                && ((actorPositions[companionIndex][0] - position[0] < 0 ? -(actorPositions[companionIndex][0] - position[0]) : actorPositions[companionIndex][0] - position[0])
                                > (actorPositions[companionIndex][1] - position[1] < 0 ? -(actorPositions[companionIndex][1] - position[1]) : actorPositions[companionIndex][1] - position[1])
                                ? (actorPositions[companionIndex][0] - position[0] < 0 ? -(actorPositions[companionIndex][0] - position[0]) : actorPositions[companionIndex][0] - position[0])
                                : (actorPositions[companionIndex][1] - position[1] < 0 ? -(actorPositions[companionIndex][1] - position[1]) : actorPositions[companionIndex][1] - position[1])) < 50) {
                            lookAt = actorPositions[companionIndex];
                        } else {
                            lookAt = actorPositions[1];
                        }
                    } else {
                        int slot;
                        // Away from home the actor faces the cue ball of its table, if it has one.
                        if ((slot = findSlotForActor(actor)) != -1) {
                            lookAt = getSlotPos(slot);
                        }
                    }

                    if (lookAt != null) {
                        // Without any point to face, the frame from the last walk stays.
                        actorFacing[actor] = directionBetween(position, lookAt);
                    }
                    break;
                }
                case 1:
                    this.steerActor(actor);
                    // steerActor cleared the bit, so the actor has arrived.
                    if ((doneMask & 1 << actor) == 0) {
                        actorState[actor] = 0;
                        if (actor < actorTypes.length) {
                            new StringBuffer().append(actor).append(" reached their destination").toString();
                            // Arrivals rebuild the menus, because walking actors are skipped by
                            // updateConversations.
                            needsRefresh = true;
                        }

                        // Reaching the exit point ends the level for the player and opens the
                        // match screen.
                        if (((playerPos[0] - actorPositions[actor][0] < 0 ? -(playerPos[0] - actorPositions[actor][0]) : playerPos[0] - actorPositions[actor][0])
                                > (playerPos[1] - actorPositions[actor][1] < 0 ? -(playerPos[1] - actorPositions[actor][1]) : playerPos[1] - actorPositions[actor][1])
                                ? (playerPos[0] - actorPositions[actor][0] < 0 ? -(playerPos[0] - actorPositions[actor][0]) : playerPos[0] - actorPositions[actor][0])
                                : (playerPos[1] - actorPositions[actor][1] < 0 ? -(playerPos[1] - actorPositions[actor][1]) : playerPos[1] - actorPositions[actor][1])) < 2) {
                            actorState[actor] = 6;
                            if (actor == 0) {
                                // levelReady is cleared so the next loadLevel places the actors
                                // again.
                                levelReady = false;
                                RewardScreen.prepare();
                                GameApp.showScene(GameMainScreen.matchScreen);
                            }
                        }

                        // A non-player actor arriving at its table waits there for its partner.
                        if (actor != 0 && isActorLinked(actor)) {
                            actorState[actor] = 6;
                        }
                    }
                    break;
                case 2:
                    if ((keyState & 16) != 0) {
                        // Fire closes the hint and frees the player.
                        actorState[0] = 0;
                        keyState = 0;
                    }
                    break;
                case 3:
                    if (actor == 0) {
                        // Fire moves to the next text page or, after the last page, runs the
                        // chosen reply; up and down cycle the replies.
                        boolean moreLines = currentLine < currentConversation.nameCount - 1;
                        if ((keyState & 16) != 0) {
                            if (moreLines) {
                                showLineText(currentConversation, currentLine + 1);
                            } else {
                                // The chosen reply's commands run; unless they chain, the
                                // conversation ends there.
                                this.runConversationEvents(currentConversation, currentChoice);
                            }

                            keyState = 0;
                        }

                        if (currentConversation != null && !moreLines && currentConversation.labelCount > 1) {
                            if ((keyState & 1) != 0) {
                                // Replies wrap: with three replies, up from 0 goes to 2 and down
                                // from 2 goes back to 0.
                                currentChoice = (currentChoice + currentConversation.labelCount - 1) % currentConversation.labelCount;
                                showLine(currentConversation, currentChoice);
                                keyState = 0;
                            }

                            if ((keyState & 8) != 0) {
                                currentChoice = (currentChoice + 1) % currentConversation.labelCount;
                                showLine(currentConversation, currentChoice);
                                keyState = 0;
                            }
                        }
                    }
                    break;
                case 4: {
                    // An actor still walking to its table keeps walking.
                    if ((doneMask & 1 << actor) != 0) {
                        this.steerActor(actor);
                        break;
                    }

                    // Once the shooting sheet is set, the aim is kept until the state changes.
                    if (actorAnimIndex[actor] != 5) {
                        int slot;
                        if ((slot = findSlotForActor(actor)) == -1) {
                            // Without a table the actor goes back to idle.
                            actorState[actor] = 0;
                            break;
                        }

                        if (slot != -1 && slotPairs[slot][0] == actor) {
                            int[] position = actorPositions[actor];
                            int[] ball = getSlotPos(slot);
                            int aim = 0;
                            int[] delta = new int[2];
                            // The offset to the cue ball is normalised in 16.16 to pick one of the
                            // eight aiming frames.
                            delta[0] = ball[0] - position[0] < 0 ? -(-(ball[0] - position[0]) << 16) : (ball[0] - position[0]) << 16;
                            delta[1] = ball[1] - position[1] < 0 ? -(-(ball[1] - position[1]) << 16) : (ball[1] - position[1]) << 16;
                            Vec2.normalize(delta, delta);
                            // eight aiming frames, clockwise from up; 25080 is about sin 22.5
                            // degrees in 16.16
                            if (delta[1] < -25080) {
                                if (delta[0] < -25080) {
                                    aim = 7;
                                } else if (delta[0] > 25080) {
                                    aim = 1;
                                } else {
                                    aim = 0;
                                }
                            } else if (delta[1] > 25080) {
                                if (delta[0] < -25080) {
                                    aim = 5;
                                } else if (delta[0] > 25080) {
                                    aim = 3;
                                } else {
                                    aim = 4;
                                }
                            } else if (delta[0] < -25080) {
                                aim = 6;
                            } else if (delta[0] > 25080) {
                                aim = 2;
                            }

                            // The shooting sheet is shown with the aiming frame as facing.
                            actorAnimIndex[actor] = 5;
                            actorFacing[actor] = aim;
                        }

                        if (slot != -1 && slotPairs[slot][1] == actor) {
                            // The partner stands and faces the cue ball.
                            actorFacing[actor] = directionBetween(actorPositions[actor], getSlotPos(slot));
                        }
                    }
                    break;
                }
                case 5:
                    // Near the player, the actor starts its held line when the player is idle; far
                    // away, it keeps walking toward the player's current position.
                    if (isNear(0, actor)) {
                        if (actorState[0] == 0 && actorTargetIdx[actor] != 0) {
                            doneMask &= ~(1 << actor);
                            startConversationSlot(actorTargetIdx[actor], actorTypeAt(actor), false);
                            actorTargetIdx[actor] = 0;
                        }
                        break;
                    }

                    actorTargetPos[actor][0] = actorPositions[0][0];
                    actorTargetPos[actor][1] = actorPositions[0][1];
                    this.steerActor(actor);
                    break;
                case 6: {
                    // A held line starts while the actor waits at its table and the player is
                    // idle.
                    if (actorPendingId[actor] > 0 && actorState[0] == 0) {
                        startConversationSlot(actorPendingId[actor], actorTypeAt(actor), false);
                        actorPendingId[actor] = 0;
                    }

                    int partner;
                    // When both places at a table are waiting, both switch to state 4 and play.
                    if ((partner = getPartnerActor(actor)) != -1 && actorState[partner] == 6) {
                        actorState[actor] = 4;
                        actorState[partner] = 4;
                    }
                    break;
                }
                case 7: {
                    int[] shotSpot = new int[2];
                    int[] cornerSpot = new int[2];
                    // Both spots are recomputed each frame from eventTarget.
                    computeSlotPos(shotSpot, eventTarget);
                    computeCornerSpot(cornerSpot, eventTarget);
                    boolean shooting = false;
                    // Who shoots first: the opponent for type 4 or type 3 with holdBall, the
                    // player for type 2, otherwise by the replay's turn.
                    if (eventType == 3 && Match.holdBall || eventType == 4) {
                        if (actor != 0) {
                            shooting = true;
                        }
                    } else if (eventType == 2) {
                        if (actor == 0) {
                            shooting = true;
                        }
                    } else {
                        if (actor == 0 && GameScreen.state.turn == 1) {
                            shooting = true;
                        }

                        if (actor != 0 && GameScreen.state.turn == 0) {
                            shooting = true;
                        }
                    }

                    int[] spot = shooting ? shotSpot : cornerSpot;
                    // When not walking, an actor within 1 unit of its spot is ready; otherwise it
                    // is given the spot as target and walks there from the next frame.
                    if ((doneMask & 1 << actor) == 0) {
                        if (((spot[0] - actorPositions[actor][0] < 0 ? -(spot[0] - actorPositions[actor][0]) : spot[0] - actorPositions[actor][0])
                                > (spot[1] - actorPositions[actor][1] < 0 ? -(spot[1] - actorPositions[actor][1]) : spot[1] - actorPositions[actor][1])
                                ? (spot[0] - actorPositions[actor][0] < 0 ? -(spot[0] - actorPositions[actor][0]) : spot[0] - actorPositions[actor][0])
                                : (spot[1] - actorPositions[actor][1] < 0 ? -(spot[1] - actorPositions[actor][1]) : spot[1] - actorPositions[actor][1])) <= 1) {
                            if (eventType != 3 && eventType != 4 && eventType != 2) {
                                // Match types other than 2, 3 and 4 show random balls on the
                                // table.
                                setSlotRandomReplay(eventTarget);
                            } else {
                                loadSlotReplay(eventTarget, GameScreen.getReplayPath(eventType, eventArg));
                            }

                            actorState[actor] = 8;
                            // Each arrival restarts the delay, so it counts from the later of the
                            // two.
                            eventTimer = eventDelay;
                            if (shooting) {
                                // Frame 4 faces a vertical table, frame 2 a horizontal one.
                                int facing = (slotFlipMask & 1 << eventTarget) != 0 ? 4 : 2;
                                actorAnimIndex[actor] = 5;
                                actorFacing[actor] = facing;
                                break;
                            }

                            // The side not shooting faces the shooter's spot.
                            actorFacing[actor] = directionBetween(actorPositions[actor], shotSpot);
                            break;
                        }

                        actorTargetPos[actor][0] = spot[0];
                        actorTargetPos[actor][1] = spot[1];
                        // The target bit is set directly so the actor keeps state 7 while walking.
                        doneMask |= 1 << actor;
                        actorFacing[actor] = 0;
                        break;
                    }

                    this.steerActor(actor);
                    break;
                }
                case 8: {
                    // The player waits on the opponent and the opponent waits on the player; both
                    // run this check each frame, so once both are ready the shared timer drops by
                    // two frame times a frame.
                    int partnerIndex = actor == 0 ? indexOfActor(eventActor) : 0;
                    // The match starts only when both sides reach state 8 and the delay has run
                    // out.
                    if (actorState[partnerIndex] == 8 && (eventTimer -= Cache.frameTime) < 0) {
                        int slot = eventTarget;
                        int opponentType = eventActor;
                        int type = eventType;
                        int extra = eventArg;
                        int rounds = pendingNext;
                        // The table is marked as in the player's match, and resolveEvent frees it
                        // afterwards.
                        slotStates[slot] = 4;
                        Match.matchState = type;
                        pendingSlot = slot;
                        if (type == 4) {
                            // Type 4 always plays for no stake.
                            TournamentScreen.betMode = false;
                            betAmount = 0;
                        } else if (betAmount == -1 && betMode == 0) {
                            // With no bet set by a reply, bet mode is offered with a range of 50
                            // to 100.
                            TournamentScreen.betMode = true;
                            minBet = 50;
                            maxBet = 100;
                            betAmount = (minBet + maxBet) / 2;
                            // The default bet is the midpoint rounded down to a multiple of 5: (50
                            // + 100) / 2 = 75.
                            betAmount -= betAmount % 5;
                        } else {
                            TournamentScreen.betMode = false;
                        }

                        GameScreen.hasStarted = true;
                        GameScreen.paused = false;
                        GameScreen.gameMode = extra;
                        GameMainScreen.levelScreen.selectTeam(opponentType);
                        // The round limit from command 24, or 1 by default.
                        GameScreen.setRoundLimit(rounds);
                        // Types 1 and 5 and any unknown type give serve side 0; types 0, 2, 3 and
                        // 4 give side 1.
                        switch (type) {
                            case 0:
                                Match.serveSide = 1;
                                break;
                            case 1:
                                Match.serveSide = 0;
                                break;
                            case 2:
                            case 3:
                            case 4:
                                Match.serveSide = 1;
                                break;
                            case 5:
                                Match.serveSide = 0;
                                break;
                            default:
                                Match.serveSide = 0;
                                break;
                        }

                        // Both sides switch to state 4 before the next scene opens.
                        actorState[0] = 4;
                        int opponent = indexOfActor(opponentType);
                        actorState[opponent] = 4;
                        // Types 1 and 4, and any match on level 1, go through confirmSelection
                        // instead of the level screen's scene.
                        if (type != 1 && type != 4 && currentLevel != 1) {
                            GameApp.showScene(GameMainScreen.levelScreen);
                            break;
                        }

                        TournamentScreen.confirmSelection();
                    }
                    break;
                }
                case 9: {
                    int target = actorLinkedTarget[actor];
                    // Near its leader, the follower faces the centre of the leader's table, or the
                    // leader itself when it has none; otherwise it keeps walking toward the
                    // leader.
                    if (isNear(actor, target)) {
                        int[] lookAt = new int[2];
                        int slot;
                        if ((slot = findSlotForActor(target)) != -1) {
                            int left = slotPositions[slot][0] * tileWidth + tilePadX;
                            int top = slotPositions[slot][1] * tileHeight + tilePadY;
                            int width = (slotFlipMask & 1 << slot) != 0 ? 2 * tileWidth - 2 * tilePadX : 3 * tileWidth - 2 * tilePadY;
                            int height = (slotFlipMask & 1 << slot) != 0 ? 3 * tileHeight - 2 * tilePadY : 2 * tileHeight - 2 * tilePadX;
                            lookAt[0] = left + width / 2;
                            lookAt[1] = top + height / 2;
                        } else {
                            lookAt[0] = actorPositions[target][0];
                            lookAt[1] = actorPositions[target][1];
                        }

                        actorFacing[actor] = directionBetween(actorPositions[actor], lookAt);
                        break;
                    }

                    actorTargetPos[actor][0] = actorPositions[target][0];
                    actorTargetPos[actor][1] = actorPositions[target][1];
                    this.steerActor(actor);
                    break;
                }
                default:
                    break;
            }
        }

        // The camera keeps the player centred and is clamped so the map never leaves the screen.
        int minOffsetX = -mapCols * tileScaledWidth + screenWidth;
        // With 20 columns of 32 pixels and a 240-pixel screen the camera goes no further left than
        // -400.
        int minOffsetY = -mapRows * tileScaledHeight + screenHeight;
        int offsetX = -scaleToScreen(actorPositions[0][0]) + (screenWidth >> 1);
        int offsetY = -scaleToScreen(actorPositions[0][1]) + (screenHeight >> 1);
        mapOffsetX = offsetX < minOffsetX ? minOffsetX : (offsetX > 0 ? 0 : offsetX);
        mapOffsetY = offsetY < minOffsetY ? minOffsetY : (offsetY > 0 ? 0 : offsetY);
    }

    /**
     * Draws the visible map tiles, the balls of every table, the actors sorted by y with markers
     * and names, the money, the dialog panels, the menu and the bottom captions, in that order.
     */
    public final void paint(Graphics graphics) {
        // With mapOffsetY -100 and 32-pixel tiles, drawing starts at row 3 with y -4.
        int firstRow = mapOffsetY < 0 ? -mapOffsetY / tileScaledHeight : 0;
        int startY = mapOffsetY + firstRow * tileScaledHeight;
        int lastRow;
        // Two extra rows cover partly visible tiles, capped at the map's row count.
        int endRow = (lastRow = firstRow + screenHeight / tileScaledHeight + 2) <= mapRows ? lastRow : mapRows;
        // Drawing starts one column early and columns wrap, so the left edge is filled when
        // offsets are not whole tiles.
        int firstCol = -mapOffsetX / tileScaledWidth;
        firstCol--;
        // With mapOffsetX -100 and 32-pixel tiles, firstCol becomes 2 and drawing starts at x -36.
        int startX = mapOffsetX + firstCol * tileScaledWidth;

        while (firstCol < 0) {
            // A negative first column is wrapped into the map; drawX stays at startX.
            firstCol += mapCols;
        }

        // Three extra columns cover the early start and partly visible tiles.
        int endCol = firstCol + screenWidth / tileScaledWidth + 3;
        // Tiles per row and column of the image fix how a tile index maps to an image cell.
        int tilesPerRow = imageWidth / tileScaledWidth;
        int tilesPerColumn = imageHeight / tileScaledHeight;
        int drawX = startX;
        int drawY = startY;
        int tileLimit = tilesPerRow * tilesPerColumn;
        int row = firstRow;

        while (row < endRow) {
            int col = firstCol;

            while (col < endCol) {
                int wrapped;
                // Columns past either edge wrap back into the map.
                for (wrapped = col; wrapped < 0; wrapped += mapCols - 1 + 1) {
                }

                for (; wrapped > mapCols - 1; wrapped -= mapCols - 1 + 1) {
                }

                int tile;
                if ((tile = mapTilesFg[row * mapCols + wrapped]) > 0) {
                    // Foreground tiles are 1-based; 0 or less is drawn as a plain fill.
                    if (--tile < tileLimit) {
                        // With five tiles per row, stored tile 7 becomes index 6, drawn from row
                        // 1, column 1 of the image.
                        int tileRow = tile / tilesPerRow;
                        int tileCol = tile % tilesPerRow;

                        try {
                            // A failed draw is swallowed so the rest of the frame still draws.
                            graphics.drawRegion(levelImage, tileCol * tileScaledWidth, tileRow * tileScaledHeight, tileScaledWidth, tileScaledHeight, 0, drawX, drawY, 0);
                        } catch (Exception e) {
                        }
                    }
                } else {
                    if (unnamed.SpriteSheet.clipDirty) {
                        // The clip is reset once before the first fill so earlier sprite clipping
                        // does not cut it.
                        graphics.setClip(0, 0, screenWidth << 1, screenHeight << 1);
                        unnamed.SpriteSheet.clipDirty = false;
                    }

                    graphics.setColor(9010802);
                    // A missing tile is filled with a plain colour.
                    graphics.fillRect(drawX, drawY, tileScaledWidth, tileScaledHeight);
                }

                col++;
                drawX += tileScaledWidth;
            }

            row++;
            drawY += tileScaledHeight;
            drawX = startX;
        }

        if (unnamed.SpriteSheet.clipDirty) {
            graphics.setClip(0, 0, screenWidth << 1, screenHeight << 1);
            unnamed.SpriteSheet.clipDirty = false;
        }

        for (int slot = 0; slot < slotCount; ++slot) {
            // Tables in state 0 draw no balls.
            if (slotStates[slot] != 0) {
                for (int ball = 0; ball < 16; ++ball) {
                    if ((slotMasks[slot] & 1 << ball) != 0) {
                        // The frame depends on the ball and the table's sprite style.
                        int frame = Match.spriteFrame(ball, slotSpriteIds[slot]);
                        ballSprite.drawFrame(graphics, frame, spriteOffsets[(slot << 4) + ball][0] + mapOffsetX, spriteOffsets[(slot << 4) + ball][1] + mapOffsetY);
                    }
                }
            }
        }

        // draw order sorted by y, entries hold actor index + 1
        int[] order = new int[actorCount];

        // The insertion keeps order sorted by y as each actor is added.
        for (int actor = 0; actor < actorCount; ++actor) {
            try {
                for (int i = 0; i < order.length; ++i) {
                    int other;
                    if ((other = order[i]) == 0) {
                        order[i] = actor + 1;
                        break;
                    }

                    // Insertion keeps lower y first, so actors further down the screen are drawn
                    // over those above them.
                    if (actorPositions[actor][1] < actorPositions[other - 1][1]) {
                        // Later entries shift one place right to make room.
                        for (int k = order.length - 1; k > i; --k) {
                            order[k] = order[k - 1];
                        }

                        order[i] = actor + 1;
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        for (int i = 0; i < actorCount; ++i) {
            int actor = order[i] - 1;

            try {
                // Width and height come from the frame being drawn and centre the sprite on the
                // actor.
                short width = characterSprites[0][actorAnimIndex[actor]].getWidth2(actorFacing[actor]);
                short height = characterSprites[0][actorAnimIndex[actor]].getHeight2(actorFacing[actor]);
                // The pulsing marker under an actor with a newly available line.
                if ((activeMask & 1 << actor) != 0) {
                    int markerX = scaleToScreen(actorPositions[actor][0]) + mapOffsetX;
                    int markerY = scaleToScreen(actorPositions[actor][1]) + height / 4 + mapOffsetY;
                    if (unnamed.SpriteSheet.clipDirty) {
                        graphics.setClip(0, 0, screenWidth << 1, screenHeight << 1);
                        unnamed.SpriteSheet.clipDirty = false;
                    }

                    graphics.setColor(65280);
                    int phase = shimmerPhase;
                    int minRadius = BaseCanvas.scaleXCoord(4);
                    int maxRadius = BaseCanvas.scaleXCoord(12);
                    int clamped = phase < 0 ? 0 : (phase > 65536 ? 65536 : phase);
                    int range = maxRadius - minRadius;
                    // The radius grows with the phase from the minimum to the maximum; with phase
                    // 32768, a minimum of 4 and a maximum of 12 the radius is 8.
                    unnamed.Colors.drawBar(graphics, markerX, markerY,
                            (((range ^ clamped) & 0x8000000) != 0 ? -(int) ((long) -range * clamped >> 16)
                            : (int) ((long) range * clamped >> 16)) + minRadius, 10);
                }

                // Positions are scaled to the screen and shifted by the camera, then centred on
                // the sprite.
                characterSprites[0][actorAnimIndex[actor]].drawFrame(graphics, actorFacing[actor], scaleToScreen(actorPositions[actor][0]) + mapOffsetX - width / 2, scaleToScreen(actorPositions[actor][1]) + mapOffsetY - height / 2);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        for (int actor = 0; actor < actorCount; ++actor) {
            int type = actorTypeAt(actor);
            // A name is drawn above an actor only once its type bit is set in unlockMask.
            if ((Difficulty.unlockMask & 1 << type) != 0) {
                short height = characterSprites[0][actorAnimIndex[actor]].getHeight2(actorFacing[actor]);
                short nameWidth = SceneCanvas.measureFont.measureWidth(TournamentScreen.teamNames[type]);
                short lineHeight = SceneCanvas.measureFont.getLineHeight();
                SceneCanvas.measureFont.drawText(graphics, TournamentScreen.teamNames[type], scaleToScreen(actorPositions[actor][0]) + mapOffsetX - nameWidth / 2, scaleToScreen(actorPositions[actor][1]) + mapOffsetY - lineHeight - height / 2, viewport);
            }
        }

        // Money is right-aligned at the top edge.
        String money = "" + Difficulty.getMoney();
        short moneyWidth = SceneCanvas.titleFont.measureWidth(money);
        SceneCanvas.titleFont.drawText(graphics, money, screenWidth - moneyWidth, 0, viewport);
        // The hint panel shows in state 2 and the conversation panels in state 3.
        if (actorState[0] == 2) {
            GameScreen.paintTopPanel(graphics);
        }

        if (actorState[0] == 3) {
            GameScreen.paintMessages(graphics);
        }

        if (menuOpen) {
            // Menu items are drawn first, then the active screen, which may be the stats panel.
            if (activeScreen == mainMenu) {
                GameMainScreen.instance.drawMenuItems(graphics, mainMenu);
            }

            activeScreen.paint(graphics);
        }

        int captionY = screenHeight - SceneCanvas.iconRenderer.getHeight2(0);
        GameMainScreen.menuBarImage.drawFrame(graphics, 0, 0, GameMainScreen.barY);
        // Dirty captions are drawn with fade 0 and the others with 65536.
        labelFade = 0;
        if (leftLabel != null) {
            SceneCanvas.drawCaption(graphics, 0, leftLabel, captionY, leftLabelDirty ? labelFade : 65536, 0);
        }

        if (rightLabel != null) {
            SceneCanvas.drawCaption(graphics, 1, rightLabel, captionY, rightLabelDirty ? labelFade : 65536, rightLabelAlign);
        }

    }

    /**
     * Sets the bottom captions for the menu's state: only a right caption while it is open, both
     * while it is closed; a side is marked dirty when its text changes.
     */
    private static void updateMenuLabels() {
        String left = null;
        String right;
        if (menuOpen) {
            right = "关闭";
            rightLabelAlign = 1;
        } else {
            left = "互动";
            leftLabelMode = 0;
            right = "菜单";
            rightLabelAlign = 4;
        }

        // Null left text leaves the left side's dirty flag alone.
        if (left != null && !left.equals(leftLabel)) {
            leftLabelDirty = true;
        }

        if (!right.equals(rightLabel)) {
            rightLabelDirty = true;
        }

        leftLabel = left;
        rightLabel = right;
    }

    /**
     * Routes keys: with the menu open they go to the active screen, and key -7 toggles between the
     * menu and the walk controls; otherwise -7 opens the menu and -6 sets the fire bit.
     */
    public final void keyPressed(int keyCode) {
        // Key code -10 is ignored.
        if (keyCode == -10) {
            return;
        }

        super.keyPressed(keyCode);
        if (menuOpen) {
            // The key state is passed on and then cleared so it does not also move the player.
            activeScreen.handleKeyInput(keyState, -1);
            keyState = 0;
            if (keyCode == -7) {
                if (activeScreen == mainMenu) {
                    this.closeMenu();
                    return;
                }

                // Key -7 in the stats panel goes back to the menu.
                this.showMainMenu();
            }
            return;
        }

        if (keyCode == -7) {
            this.showMainMenu();
        }

        if (keyCode == -6) {
            // Bit 16 is the fire bit that the walk, hint and conversation states check.
            keyState |= 16;
        }
    }

    /**
     * Centres text horizontally on x using the font's measured width.
     */
    public static void drawCentered(Graphics graphics, unnamed.TextRenderer font, String text, int x, int y) {
        font.drawText(graphics, text, x - (font.measureWidth(text) >> 1), y, viewport);
    }

    public final void loadState(DataInputStream stream) {
        try {
            // The level is reloaded first so the arrays exist with the right sizes; the order of
            // reads has to match saveState exactly.
            loadLevel(stream.readInt());

            // Per-actor fields come in the same order saveState writes them.
            for (int actor = 0; actor < actorCount; ++actor) {
                actorState[actor] = stream.readInt();
                actorPositions[actor][0] = stream.readInt();
                actorPositions[actor][1] = stream.readInt();
                actorPrevPositions[actor][0] = stream.readInt();
                actorPrevPositions[actor][1] = stream.readInt();
                actorAnimIndex[actor] = stream.readInt();
                actorFacing[actor] = stream.readInt();
                actorTimers[actor] = stream.readInt();
                actorTargetIdx[actor] = stream.readInt();
                actorTargetPos[actor][0] = stream.readInt();
                actorTargetPos[actor][1] = stream.readInt();
                actorPendingId[actor] = stream.readInt();
                actorRetryDir[actor] = stream.readInt();
                actorLinkedTarget[actor] = stream.readInt();
            }

            // Actor 0 has no condition flags, so the loop starts at 1.
            for (int actor = 1; actor < actorTypes.length; ++actor) {
                conditionFlags[actor].load(stream);
            }

            this.shownFlags.load(stream);
            // A saved refresh request runs again on the next update.
            needsRefresh = stream.readBoolean();
            resumeFlag = stream.readBoolean();
            activeMask = stream.readInt();
            doneMask = stream.readInt();
            speakerActor = stream.readInt();
            activeSlot = stream.readInt();
            eventActor = stream.readInt();
            eventArg = stream.readInt();
            eventType = stream.readInt();
            eventTarget = stream.readInt();
            eventTimer = stream.readInt();
            pendingNext = stream.readInt();
            autoTimer = stream.readInt();
            pendingSlot = stream.readInt();
            overlayAlpha = stream.readInt();

            // Slot text is stored as a length followed by UTF-16 chars; an empty text gives a
            // random table.
            for (int slot = 0; slot < slotCount; ++slot) {
                int length = stream.readInt();
                char[] chars = new char[length];

                for (int i = 0; i < length; ++i) {
                    chars[i] = stream.readChar();
                }

                String text = new String(chars);
                slotTexts[slot] = text;
                // The state read here is then replaced by the replay load below: 2 after a
                // successful file load, 1 for random balls.
                slotStates[slot] = stream.readInt();
                slotCounters[slot] = stream.readInt();
                slotSpriteIds[slot] = stream.readInt();
                slotPairs[slot][0] = stream.readInt();
                slotPairs[slot][1] = stream.readInt();
                // Loading a replay also resets activeSlot, so table search starts again after a
                // restore.
                if (text.length() > 0) {
                    loadSlotReplay(slot, text);
                } else {
                    setSlotRandomReplay(slot);
                }
            }

            conversationId = stream.readInt();
            currentChoice = stream.readInt();
            currentActor = stream.readInt();
            currentLine = stream.readInt();
            betAmount = stream.readInt();
            betMode = stream.readInt();
            winTarget = stream.readInt();
            loseTarget = stream.readInt();
            boolean topVisible = stream.readBoolean();
            boolean bottomVisible = stream.readBoolean();
            // In a match (state 4) no dialog is rebuilt; in a hint (2) the player is set free.
            if (actorState[0] == 4) {
                return;
            }

            if (actorState[0] != 2) {
                // The conversation is rebuilt only when both a line and an actor were saved.
                if (conversationId != -1 && currentActor != -1) {
                    // The record is fetched again by line index, parsing it if needed.
                    GameScreen.init(currentConversation = getConversation(conversationId), portraitSprite, bubbleSprite, currentActor, currentActor, 0, 0);
                    if (topVisible) {
                        showLineText(currentConversation, currentLine);
                    }

                    if (bottomVisible) {
                        showLine(currentConversation, currentChoice);
                        return;
                    }
                }
                return;
            }

            // A hint is not restored; the player is just freed.
            actorState[0] = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Writes the level number first so loadState can rebuild the arrays before reading the rest;
     * every field below must stay in step with loadState.
     */
    public final void saveState(DataOutputStream stream) {
        try {
            stream.writeInt(currentLevel);

            for (int actor = 0; actor < actorCount; ++actor) {
                stream.writeInt(actorState[actor]);
                stream.writeInt(actorPositions[actor][0]);
                stream.writeInt(actorPositions[actor][1]);
                stream.writeInt(actorPrevPositions[actor][0]);
                stream.writeInt(actorPrevPositions[actor][1]);
                stream.writeInt(actorAnimIndex[actor]);
                stream.writeInt(actorFacing[actor]);
                stream.writeInt(actorTimers[actor]);
                stream.writeInt(actorTargetIdx[actor]);
                stream.writeInt(actorTargetPos[actor][0]);
                stream.writeInt(actorTargetPos[actor][1]);
                stream.writeInt(actorPendingId[actor]);
                stream.writeInt(actorRetryDir[actor]);
                stream.writeInt(actorLinkedTarget[actor]);
            }

            for (int actor = 1; actor < actorTypes.length; ++actor) {
                conditionFlags[actor].save(stream);
            }

            this.shownFlags.save(stream);
            stream.writeBoolean(needsRefresh);
            stream.writeBoolean(resumeFlag);
            stream.writeInt(activeMask);
            stream.writeInt(doneMask);
            stream.writeInt(speakerActor);
            stream.writeInt(activeSlot);
            stream.writeInt(eventActor);
            stream.writeInt(eventArg);
            stream.writeInt(eventType);
            stream.writeInt(eventTarget);
            stream.writeInt(eventTimer);
            stream.writeInt(pendingNext);
            stream.writeInt(autoTimer);
            stream.writeInt(pendingSlot);
            stream.writeInt(overlayAlpha);

            for (int slot = 0; slot < slotCount; ++slot) {
                // A null path is written as length 0, which loadState reads back as an empty path
                // and random balls.
                if (slotTexts[slot] != null) {
                    stream.writeInt(slotTexts[slot].length());
                    // writeChars writes two bytes per char, matching readChar in loadState.
                    stream.writeChars(slotTexts[slot]);
                } else {
                    stream.writeInt(0);
                }

                stream.writeInt(slotStates[slot]);
                stream.writeInt(slotCounters[slot]);
                stream.writeInt(slotSpriteIds[slot]);
                stream.writeInt(slotPairs[slot][0]);
                stream.writeInt(slotPairs[slot][1]);
            }

            stream.writeInt(conversationId);
            stream.writeInt(currentChoice);
            stream.writeInt(currentActor);
            stream.writeInt(currentLine);
            stream.writeInt(betAmount);
            stream.writeInt(betMode);
            stream.writeInt(winTarget);
            stream.writeInt(loseTarget);
            stream.writeBoolean(GameScreen.isNetGame);
            stream.writeBoolean(GameScreen.bottomVisible);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    static {
        String[] sectionNames = new String[]{"StartConversation", "Opening", "Response", "Event", "Actor", "Condition", "EndConversation", "Prompt", "StartsLocked", "AutoStart"};
        // Defaults hold before any level loads; loadLevel and parseLevelMap replace most of them.
        conversationLines = new Vector();
        conditionFlags = null;
        needsRefresh = true;
        activeMask = 0;
        doneMask = 0;
        actorTargetPos = null;
        actorPendingId = null;
        actorRetryDir = null;
        playerPos = new int[2];
        shimmerPhase = 0;
        overlayAlpha = 100;
        dialogLabels = new Vector();
        // The identity scale keeps scaleToScreen and scaleToWorld usable before an image is
        // loaded.
        tileScale = 65536;
        tileScaledWidth = 0;
        tileScaledHeight = 0;
        needsReplayLoad = false;
        // The same sentinel that update tests before arming the opening conversation.
        autoTimer = -999999999;
        pendingFlags = null;
        tmpPos = new int[2];
        scratchPos = new int[2];
        tmpPos2 = new int[2];
        aiTimer = 1000;
        // No match table is pending at start.
        pendingSlot = -1;
        currentConversation = null;
        conversationId = -1;
        currentChoice = 0;
        currentActor = -1;
        currentLine = 0;
        betAmount = -1;
        betMode = 0;
        minBet = 0;
        maxBet = 0;
        winTarget = -1;
        loseTarget = -1;
        int[][] betRanges = new int[][]{{10, 40}, {25, 100}, {50, 250}, {0, 0}, {0, 0}};
        resumeFlag = true;
        tmpPos3 = new int[2];
        // Full value until paint sets it to 0.
        labelFade = 65536;
        leftLabelDirty = true;
        rightLabelDirty = true;
    }

    /** The labels of the player-stats rows: the day and the cue. */
    public static String rowLabel(int row) {
        return row == 0 ? "\u5929\u6570" : "\u7403\u6746";
    }
}
