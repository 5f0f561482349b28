/*
 * Runs the main gameplay screen as a View. Each frame, update() handles music and the fire key,
 * steps sprites and timers, then runs an input state machine keyed on currentScreen.mode: 1
 * choose, 2 play, 3 leave, 4 confirm or resume, 5 enter a name. Almost all state is static and
 * shared with GameApp, MainMenuScreen and the GameLogic instance held in currentScreen, so several
 * screens read and write the same flags. collectReward turns a collected item into score, time and
 * label text. refreshRecords and the layout helpers fill TextBoxes, lay each one out, then place
 * them in menuLayoutLeft and apply the grid.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.Bitmap;
import com.dorbeno.j2me.lib.gfx.Renderer;
import com.dorbeno.j2me.lib.gfx.Sprite;
import com.dorbeno.j2me.lib.gui.Font;
import com.dorbeno.j2me.lib.gui.control.Control;
import com.dorbeno.j2me.lib.gui.control.ControlListener;
import com.dorbeno.j2me.lib.gui.layout.GridLayout;
import com.dorbeno.j2me.lib.gui.layout.TextBox;
import com.dorbeno.j2me.lib.gui.layout.View;
import com.dorbeno.j2me.lib.gui.layout.ViewStack;
import com.dorbeno.j2me.lib.snd.Sound;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.util.LevelData;
import com.dorbeno.j2me.lib.util.Strings;

/**
 * Main gameplay screen that manages the core gameplay loop and UI
 */
public class GameScreen extends View implements ControlListener {
    
    // Core references
    public static GameLogic currentScreen;
    
    // Item sprites and layout
    private static final int MAX_ITEM_COUNT = 15;
    /**
     * Per-sprite movers, indexed together with slotIds and positions for indices below
     * currentScreen.spriteCount; update() steps each live, visible one every inactive frame.
     */
    ClipItem[] sprites = null;
    /**
     * Despite the name, update() uses each entry as a 16.16 fixed-point speed that is multiplied
     * by Application.frameDelta to move the matching sprite.
     */
    public int[] slotIds = new int[MAX_ITEM_COUNT];
    /**
     * Receives whatever sprites[i].step returns after the sprite is advanced by that frame's
     * distance.
     */
    public int[] positions = new int[MAX_ITEM_COUNT];
    /**
     * Floating reward label for each item, written by collectReward as "+N", or "+N Xm" when the
     * multiplier is above 1.
     */
    public String[] itemNames = new String[MAX_ITEM_COUNT];
    /** 65536 = 1.0 */
    public int[] scales = new int[MAX_ITEM_COUNT];
    private LevelData levelData = null;
    
    private static final int[] levelPoints;
    public static final String[] mapThemes;
    public static final String[] hintTexts;
    static String boarName;
    static String bearMidName;
    private static String titleLine1;
    private static String defaultSuffix;
    public static final String[][] animalTable;
    public static final int[][] animalWeights;
    public static final int[] animalThresholds;
    private static final int[][][] frameOffsets;

    /**
     * Base score for each reward type, indexed by currentScreen.types[idx] in collectReward and
     * multiplied by the current multiplier.
     */
    public static short[] ammoCosts;
    /**
     * Despite the name, collectReward reads this per reward type as the amount added to timeLeft
     * when an item is collected in lastMode 0.
     */
    public static short[] glyphWidths;

    private static Bitmap cachedImage;
    
    public static Bitmap bannerImage;
    
    /**
     * Font used for all body text in the overlay and in the record columns.
     */
    public static Font bodyText;
    public static Sprite fontSmall;
    public static Sprite flagImage;
    public static Sprite fireImage;
    public static Sprite[] coinIcons;
    
    /**
     * Five-row grid. clearSlots, setupStartLayout and setupPlayLayout reconfigure its rows before
     * apply() commits them.
     */
    public static GridLayout menuLayoutLeft;
    public static TextBox messageBox;
    public static TextBox[] layoutPanels;
    /**
     * Three record columns. refreshRecords fills [0] with scores and [1] with names plus the
     * player markers, and only clears [2].
     */
    public static TextBox[] bottomLayouts;
    private boolean shown = false;
    
    // UI controls
    public static Control buttonHelp;
    public static Control activeControl;
    
    // Game state
    public static int phase;
    /**
     * Sums frameDelta over active frames and is capped at 16384.
     */
    private static int pendingMode;
    private static boolean confirmMode;
    public static int elapsedTime;
    /**
     * Records why play ended: 1 when the clock ran out, 2 for a non-weapon item in lastMode 1, 0
     * when enough items are held with time left, 3 from exitToMenu.
     */
    public static int endReason;
    /**
     * Milliseconds gathered toward the next blink flip, with the leftover carried over between
     * flips.
     */
    static int blinkTimer;
    static int blinkPeriod;
    static boolean blinkOn;
    public static int stageNumber;
    public static EffectLayer effectLayer;
    /**
     * Remaining play time in milliseconds. It is recomputed from the wall clock in mode 2,
     * restored to 120000 on restarts, and raised by glyphWidths on pickups.
     */
    public static int timeLeft;
    /**
     * Snapshot of timeLeft taken when timing starts; later frames subtract the elapsed wall-clock
     * time from it.
     */
    public static int coins;
    /**
     * Wall-clock millisecond stamp, cast to int, taken together with coins.
     */
    public static int bonusCount;
    /**
     * True once the timing snapshot has been taken in mode 2. A blocked frame clears it, so the
     * next free frame takes a new snapshot.
     */
    public static boolean gameOver;
    public static int currentIndex;
    /**
     * Running score. collectReward adds to it, and refreshRecords looks it up in the table and
     * matches it against each row's level value.
     */
    public static int highScoreIndex;
    public static int killCount;
    /**
     * Count per reward type of items collected with bonus set, passed to
     * gameSequence.hasEnoughItems.
     */
    public static int[] highScores;
    private static boolean dirtyFlag;
    public static final int baseSize;
    private static int[] animalY;
    private static int[] animalDir;
    boolean allowSkip = true;
    private boolean introPlayed = false;
    public int bonusPoints = 0;
    public int frameDelay = 0;
    /**
     * Counted down once per mode-2 frame in lastMode 0; at zero it ends the bonus round when
     * choice is above 0 and clears GameApp.flashOn.
     */
    public static int bonusTimer;
    public static int hitLayer;
    public static int hitIndex;
    public static int cameraX;
    public static int cameraY2;
    public static int buttonY;
    /**
     * In mode 2, once enough items are held, this counts down one per frame, and state 3 follows
     * when it reaches 0.
     */
    public static int ammo;
    static final int cellWidth;
    static final int cellHeight;
    
    /**
     * Letters for name-entry cursor cells 0 to 9. letterSetB covers 10 to 19 and letterSetC covers
     * 20 to 27; cells 28, 29 and 30 are left, right and done.
     */
    static final char[] letterSetA;
    
    static final char[] letterSetB;
    
    static final char[] letterSetC;
    
    static int blinkCounter;
    static int bobOffset;
    static int bonusMultiplier;
    static int boxWidth;
    /**
     * Name-entry cursor cell from 0 to 30: left and right move by 1, up and down move by 10.
     */
    static int animFrame;
    
    /**
     * Name being entered. Its length never changes; letters are only replaced at menuIndex.
     */
    public static String playerName;
    
    /**
     * Character position in playerName that the next letter replaces.
     */
    public static int menuIndex;
    
    public static int charIndex;
    
    /**
     * Slot [0] is the charge count used by the fire key in mode 2; one is spent per shot.
     */
    public static short[] ammo2;
    public static int itemCount;
    /**
     * Highlighted sub-menu entry; down stops at itemCount - 1 and up stops at 0.
     */
    public static int focusIndex;
    /**
     * Renderer.frameCount recorded each time the sub-menu is toggled.
     */
    private int frameStamp = Renderer.frameCount;
    private boolean animating = false;
    /**
     * While this is 0, update() calls initAnimation each frame and mode 4 accepts its confirm
     * keys.
     */
    private int animFrame2 = 0;
    
     /**
      * Rebuilds the record screen: a title in messageBox, scores and names in the bottom columns,
      * and the player's row marked with "> name <". Every box is laid out before setupPlayLayout
      * places them, so the grid sees final sizes.
      */
     private void refreshRecords() {
            TextBox overlay = messageBox;
            overlay.clear();
            overlay.append(ViewStack.titleFont, "" + Strings.get(141) + "\n");
            bottomLayouts[0].clear();
            bottomLayouts[1].clear();
            bottomLayouts[2].clear();
            HighScoreTable tbl = GameApp.highScoreTable;
            if(tbl != null) {
                // 定位玩家记录
                int playerRow = tbl.findSlot(0, highScoreIndex);
                int total = tbl.count(0);
                if(playerRow != -1) {
                    tbl.setNameAt(0, playerRow, "" + playerName);
                    // The row is searched again for the first entry matching both score and name,
                    // and that is the row that gets the markers. If nothing matches, no marker is
                    // drawn.
                    playerRow = -1;
                    for(int i = 0; i < total; i++) {
                        if(highScoreIndex == tbl.getLevelAt(0, i) && 
                            tbl.getNameAt(0, i).compareTo(""+playerName) == 0) {
                            playerRow = i;
                            break;
                        }
                    }
                    // Runs only after a name has been written into the table.
                    GameApp.reset();
                }
                
                // 填充动态表格内容
                overlay.append(bodyText, "\n\n\n");
                for(int i = 0; i < total; i++) {
                    // Every row adds exactly one newline to each column, so scores and names stay
                    // on the same lines.
                    if(i == playerRow) 
                        bottomLayouts[1].append(bodyText, "> ");
                    bottomLayouts[0].append(bodyText, "" + tbl.getLevelAt(0, i) + "\n");
                    bottomLayouts[1].append(bodyText, tbl.getNameAt(0, i));
                    if(i == playerRow) 
                        bottomLayouts[1].append(bodyText, " <\n");
                else 
                        bottomLayouts[1].append(bodyText, "\n");
                }
            }
            
            // 提交布局更改
            overlay.layout();
            // Only the first two layoutPanels are laid out here.
            for(int i = 0; i < 3; i++) bottomLayouts[i].layout();
            for(int i = 0; i < 2; i++) layoutPanels[i].layout();
            setupPlayLayout();
        }
    /**
     * Sets all five grid rows to zero.
     */
    private void clearSlots() {
        for (int i = 0; i < 5; i++) 
         menuLayoutLeft.setRow(i, 0, 0);
    }
    /**
     * Only row 1 gets a size, holding messageBox alone, as used for the intro text.
     */
    private static void setupStartLayout() {
        menuLayoutLeft.setRow(0, 0, 0);
        menuLayoutLeft.setRow(1, 1, 1);
        menuLayoutLeft.setRow(2, 0, 0);
        menuLayoutLeft.setRow(3, 0, 0);
        menuLayoutLeft.setRow(4, 0, 0);
        menuLayoutLeft.place(1, 0, messageBox, 1, 1);
        menuLayoutLeft.apply();
    }
    /**
     * Sizes rows 0, 1, 2 and 4, then puts messageBox in row 1 and the name and score columns side
     * by side in row 2.
     */
    private void setupPlayLayout() {
        menuLayoutLeft.setRow(0, 0, 2);
        menuLayoutLeft.setRow(1, 1, 1);
        menuLayoutLeft.setRow(2, 2, 3);
        menuLayoutLeft.setRow(3, 0, 0);
        menuLayoutLeft.setRow(4, 0, 2);
        menuLayoutLeft.place(1, 0, messageBox, 1, 1);
        menuLayoutLeft.place(2, 0, bottomLayouts[1], 4, 513);
        menuLayoutLeft.place(2, 1, bottomLayouts[0], 1, 1);
        menuLayoutLeft.apply();
    }

    /**
     * Adds this frame's milliseconds and flips blinkOn once the total passes blinkPeriod, keeping
     * the remainder. With a period of 500, 480 + 40 = 520 flips and leaves 20. Only one flip
     * happens per call, so a long frame leaves the timer above the period and the next call flips
     * again.
     */
    public static final void toggleBlink() {
        
        blinkTimer += Application.elapsedMillis;
        
        if (blinkTimer > blinkPeriod) {
            blinkOn = !blinkOn;
            blinkTimer -= blinkPeriod;
        }
        
    }
    
    /**
     * Main update method for gameplay logic
     */
    public final void update() {
        
        // In mode 2 a playing track hands over to playMenuMusic. Outside mode 2, track 0 is loaded
        // and looped only when sound is on, rendering is not paused and nothing is playing.
        if (currentScreen.mode == 2 && Sound.currentTrack() > -1) {
            playMenuMusic();
        } else if (currentScreen.mode != 2 && MainMenuScreen.soundOn && !Renderer.paused && Sound.currentTrack() < 0) {
            Sound.load(0, true);
            Sound.play(0, 1, true, 0, 100);
        } 
        
        if (currentScreen.mode == 4 && MainMenuScreen.soundOn && 
            !Renderer.paused && Sound.currentTrack() < 0) {
            Sound.load(0, true);
            Sound.play(0, 1, true, 0, 100);
        } 
        
        // With Renderer.debugMode set, lives and the three counters are zeroed and levelCount is
        // set to 100, once per frame while lives is above 0.
        if (Renderer.debugMode && GameApp.lives > 0) {
            GameApp.lives = 0;
            GameApp.counters[0] = 0;
            GameApp.counters[1] = 0;
            GameApp.counters[2] = 0;
            GameApp.levelCount = 100;
        } 
        
        // Firing is checked before the suspended return below, so it still works while the
        // application is suspended. It needs mode 2, no open dialog or menu, key 4096 and at least
        // one charge.
        if (currentScreen.mode == 2 && !GameApp.confirmPending && !GameApp.busy && !GameApp.subMenuOpen && !GameApp.helpOpen &&
            View.wasPressed(4096) && ammo2[0] > 0) {
            currentScreen.fireWeapon();
            ammo2[0]--;
            dirtyFlag = true;
        } 
        
        // While suspended, logic, animation, timers and menu input are all skipped for the frame.
        if (Application.suspended) {
            return;
        }
        
        if (animFrame2 == 0) {
            initAnimation();
        }
        

        // The game logic advances before input is read, so the key handling below sees this
        // frame's state.
        currentScreen.update();
        
        // Active frames only advance pendingMode and, in phase 3, the blink. Sprite motion and
        // animation steps run only on inactive frames.
        if (isActive()) {
            pendingMode = pendingMode + Application.frameDelta < 16384 ? pendingMode + Application.frameDelta : 16384;
            if (phase == 3) {
                toggleBlink();
            }
        } else {
            toggleBlink();
            stepAnimations();
            // Each sprite that is neither dead nor hidden moves by frameDelta times its 16.16
            // speed. For example, a delta of 20 with a speed of 0x18000 (1.5) gives 20*98304 >> 16
            // = 30.
            for (int i = 0; i < currentScreen.spriteCount; i++) {
                if (!currentScreen.isDead(i) && !currentScreen.isHidden(i)) 
                {
                    // 16.16 fixed-point product of frame delta and speed
                    positions[i] = sprites[i].step(((Application.frameDelta ^ slotIds[i]) & 0x8000000) != 0 ? -(int)((long)-Application.frameDelta * slotIds[i] >> 16) : (int)((long)Application.frameDelta * slotIds[i] >> 16));
                }
            }
        }
        
        int pause_state = 0;
        
        // Menu input runs only when GameLogic.currentIndex is 0 and phase is 0 or 3.
        if (GameLogic.currentIndex == 0 && (phase == 3 || phase == 0)) {
            switch (currentScreen.mode) {
                
                case 1:
                    // When a confirmation is pending, the chosen option is applied and the clock
                    // reset without a mode change. Otherwise the clock is reset and play starts in
                    // mode 2.
                    if (View.wasPressed(16)) {
                        if (GameApp.confirmPending) {
                            GameApp.confirmPending = false;
                            selectWeapon(GameApp.choice);
                            showResults();
                            Renderer.clearScreen();
                            Application.resetClock();
                        } else {
                            Application.resetClock();
                            showResults();
                            currentScreen.setMode(2);
                        }
                    }
                    // Left and right move choice between 0 and 2 - lives. With lives at 1 the
                    // highest choice is 1; with lives at 2 it stays at 0.
                    if (View.wasPressed(1)) {
                        if (GameApp.choice > 0) {
                            GameApp.choice--;
                            showResults();
                        }
                    } else if (View.wasPressed(8) && GameApp.choice < 2) {
                        if (GameApp.choice < 2 - GameApp.lives) {
                            GameApp.choice++;
                            showResults();
                        }
                    }
                    break;
                
                case 2:
                    // Triggers on key release, and only while points remain.
                    if (View.wasReleased(16) && currentScreen.points > 0) {
                        currentScreen.confirm();
                        handleTap();
                        currentScreen.selectOption(GameApp.choice);
                    } 
                    
                    if (!GameApp.confirmPending) {
                        if (timeLeft > 0) {
                            // When nothing is blocking, the first frame records the start time and
                            // the remaining time, and later frames compute remaining = coins -
                            // elapsed, clamped at 0. For example, 120000 with 5000 ms gone gives
                            // 115000. Int subtraction keeps the difference right even when the
                            // cast clock value wraps.
                            if (!GameApp.confirmPending && !GameApp.busy && !GameApp.subMenuOpen && !GameApp.helpOpen) {
                                if (!gameOver) {
                                    bonusCount = (int)System.currentTimeMillis();
                                    coins = timeLeft;
                                    gameOver = true;
                                } else {
                                    
                                    int j = (int)System.currentTimeMillis();

                                    timeLeft = coins - (j - bonusCount);
                                    timeLeft = 0 > timeLeft? 0 : timeLeft;
                                } 
                            } else {
                                // Any open dialog or menu restores 120000 ms (0x1d4c0) and clears
                                // the snapshot, so timing restarts once it closes.
                                timeLeft = 0x1d4c0;
                                gameOver = false;
                            } 
                        } else if (timeLeft <= 0 && !isPhaseOver()) {
                            endReason = 1;
                            if (hasHighScore()) {
                                currentScreen.changeState(5);
                            } else {
                                currentScreen.changeState(3);
                            } 
                        } 
                        // Once hasEnoughItems is true for the per-type tallies, ammo acts as a
                        // frame countdown before leaving to state 3; otherwise normal play
                        // continues.
                        if (MainMenuScreen.instance.gameSequence.hasEnoughItems(highScores)) {
                            if (ammo <= 0) {
                                currentScreen.changeState(3);
                                ammo = 0;
                            } else {
                                ammo--;
                            }
                        } else {
                            
                            // Track 1 plays at most once per intro, when the logic reports it has
                            // finished and no track is playing; showIntro clears the flag.
                            if (!introPlayed && currentScreen.isFinished() 
                            && Sound.currentTrack() == -1) {
                                Sound.play(1, 8, false, 5, 100);
                                introPlayed = true;
                            }
                            
                            updatePhysics();
                            

                            // Holding the key confirms only while at least 999 ms remain and the
                            // logic allows it. A 100 ms vibration follows if enabled.
                            if (timeLeft >= 999 && View.isHeld(16) && currentScreen.canConfirm()) {
                                currentScreen.confirm();
                                handleTap();
                                
                                if (MainMenuScreen.vibrateOn) {
                                    Application.display.vibrate(100);
                                }
                                
                                if (!currentScreen.canPlay(GameApp.choice)) {
                                    Renderer.clearScreen();
                                } else if (currentScreen.isFinished()) {
                                    Renderer.clearScreen();
                                }
                            }
                        }
                    } 
                    
                    // Only in lastMode 0 is bonusTimer counted down in frames.
                    if (MainMenuScreen.lastMode == 0) {
                        if (bonusTimer > 0) {
                            bonusTimer--;
                        } else {
                            if (GameApp.choice > 0) {
                                endBonusRound();
                            }
                            if (GameApp.flashOn) {
                                GameApp.flashOn = false;
                            }
                        }
                    }
                    
                    break;
                
                case 3:
                    // The exit target depends on lastMode: 1 opens the shop state in gameSequence,
                    // 0 returns to the main menu from the root stack, and any other value pops the
                    // stack.
                    if (View.wasPressed(16)) {
                        Renderer.clearScreen();
                        if (MainMenuScreen.lastMode == 1) {
                            GameSequence.enterShopState();
                            ((ViewStack)MainMenuScreen.instance).transition((View)MainMenuScreen.instance.gameSequence, null);
                        } else {
                            
                            if (MainMenuScreen.lastMode == 0) {
                                ((ViewStack)GameApp.root).transition(MainMenuScreen.mainMenu, null);
                            } else {
                                ((ViewStack)MainMenuScreen.instance).back(false);
                            }
                        } 
                    } 
                    
                    break;
                
                case 4:
                    
                    // In confirm mode, key 32768 resumes mode 2 with a fresh time snapshot and
                    // opens the main menu. Key 65536 restarts with the full 120000 ms.
                    if (confirmMode) {
                        if (View.isHeld(32768)) {
                            
                            if (MainMenuScreen.selectedIndex != -1) {
                                GameApp.reset();
                            }
                            
                            currentScreen.mode = 2;
                            phase = 0;
                            bonusCount = (int)System.currentTimeMillis();
                            
                            coins = timeLeft;
                            ((ViewStack)GameApp.root).open(MainMenuScreen.mainMenu, true);
                            allowSkip = true;
                        } else if (View.isHeld(65536)) {
                            Renderer.clearScreen();
                            phase = 0;
                            bonusCount = (int)System.currentTimeMillis();
                            coins = timeLeft;
                            if (timeLeft != 120000) {
                                timeLeft = 120000;
                            }
                            currentScreen.setMode(2);
                            allowSkip = true;
                            break;
                        }
                    
                    } else if (GameApp.confirmPending) {
                        if (animFrame2 == 0) {
                            if (View.wasPressed(16) && !GameApp.confirmed) {
                                GameApp.confirmPending = false;
                                GameApp.confirmed = true;
                                GameApp.chosen = GameApp.choice;
                                selectWeapon(GameApp.choice);
                                GameApp.busy = true;
                                GameApp.reset();
                            }
                            
                            if (View.wasPressed(32768) && GameApp.confirmed) {
                                if (GameApp.subMenuOpen) {
                                    GameApp.subMenuOpen = false;
                                    animating = false;
                                    activateItem(focusIndex);
                                } else {
                                    
                                    GameApp.subMenuOpen = !GameApp.subMenuOpen;
                                    // With levelCount below 3 the sub-menu is forced closed and
                                    // never opens.
                                    if (GameApp.levelCount < 3) GameApp.subMenuOpen = false;
                                    frameStamp = Renderer.frameCount;
                                }
                            }
                            
                            if (View.wasPressed(65536) && GameApp.confirmed) {
                                if (GameApp.subMenuOpen) {
                                    GameApp.subMenuOpen = !GameApp.subMenuOpen;
                                    if (GameApp.levelCount < 3) GameApp.subMenuOpen = false;
                                    frameStamp = Renderer.frameCount;
                                } else {
                                    
                                    GameApp.confirmPending = false;
                                    GameApp.confirmed = true;
                                    GameApp.chosen = GameApp.choice;
                                    selectWeapon(GameApp.choice);
                                    GameApp.busy = true;
                                    GameApp.reset();
                                }
                            }
                            
                            // Moving up requires the sub-menu to be open; moving down is checked
                            // only against itemCount.
                            if (View.wasPressed(2) && GameApp.subMenuOpen && focusIndex > 0) {
                                focusIndex--;
                            }
                            
                            if (View.wasPressed(4) && focusIndex < itemCount - 1) {
                                focusIndex++;
                            } 
                            
                            // The choice is fixed once confirmed and uses the same 0 to 2 - lives
                            // range as mode 1.
                            if (View.wasPressed(1)) {
                                
                                if (GameApp.choice > 0 && !GameApp.confirmed) {
                                    GameApp.choice--;
                                }
                            } else if (View.wasPressed(8) && GameApp.choice < 2) {
                                if (GameApp.choice < 2 - GameApp.lives 
                                && !GameApp.confirmed) {
                                    GameApp.choice++;
                                }
                            } 
                        } 
                    } else if (GameApp.busy) {
                        GameApp.busy = false;
                        if (animFrame2 == 0) {
                            GameApp.root.refresh();
                        }
                    } else {
                        // In lastMode 0 the key resumes play without restoring the timer. In other
                        // modes a pending help request first shows the day description, and the
                        // next press restarts with 120000 ms.
                        if (View.wasPressed(16)) 
                        
                        {
                            
                            if (MainMenuScreen.lastMode == 0) {
                                GameApp.helpRequested = false;
                                Renderer.clearScreen();
                                phase = 0;
                                bonusCount = (int)System.currentTimeMillis();
                                coins = timeLeft;
                                currentScreen.setMode(2);
                            } else {
                                
                                if (GameApp.helpRequested) {
                                    showMessage(GameSequence.getDayDescription(), false);
                                    GameApp.helpRequested = false;
                                } else {
                                    
                                    Renderer.clearScreen();
                                    phase = 0;
                                    bonusCount = (int)System.currentTimeMillis();
                                    coins = timeLeft;
                                    if (timeLeft != 120000) {
                                        timeLeft = 120000;
                                    }
                                    currentScreen.setMode(2);
                                } 
                            } 
                        } 
                    } 
            
                    
                    break;
                
                case 5:
                    
                    if (View.wasPressed(16)) {
                        // Cell 30 finishes entry and goes to state 3. Cell 29 advances the cursor,
                        // or jumps to 30 at the last character. Cell 28 moves the cursor back.
                        if (animFrame == 30) {
                            currentScreen.changeState(3);
                        } else if (animFrame == 29) {
                            
                            if (menuIndex < playerName.length() - 1) {
                                menuIndex++;
                            } else {
                                animFrame = 30;
                            } 
                        } else if (animFrame == 28) {
                            
                            if (menuIndex > 0) {
                                menuIndex--;
                            }
                        } else {
                            
                            // A letter cell writes letters[charIndex] at the cursor and advances;
                            // once the cursor is past the end, pressing the key jumps to the done
                            // cell.
                            if (menuIndex < playerName.length()) {
                                char[] letters = GameScreen.letterSetA;
                                if (animFrame > 9) {
                                    letters = letterSetB;
                                }
                                
                                if (animFrame > 19) {
                                    letters = letterSetC;
                                }
                                char ch = letters[charIndex];
                                
                                // Strings are immutable, so the name is copied to an array, one
                                // character is replaced and a new string is built.
                                char[] arr = (playerName + "").toCharArray();
                                arr[menuIndex] = ch;
                                playerName = "" + String.valueOf(arr);
                                menuIndex++;
                            } else {
                                animFrame = 30;
                            }
                        } 
                    } else if (View.wasPressed(2)) {
                        if (animFrame > 0) {
                            animFrame--;
                        }
                    } else if (View.wasPressed(4)) {
                        
                        if (animFrame < 29) {
                            animFrame++;
                        }
                    } else if (View.wasPressed(1)) {
                        
                        // Up moves back a row of 10, from 17 to 7. From the done cell it goes to
                        // 25, and cells 0 to 9 stay where they are.
                        if (animFrame > 9) {
                            if (animFrame == 30) {
                                animFrame = 25;
                            } else {
                                animFrame -= 10;
                            }
                        }
                    } else if (View.wasPressed(8)) {
                        
                        // Down adds 10 below 20, from 7 to 17; from 20 or above it lands on the
                        // done cell 30.
                        if (animFrame < 20) {
                            animFrame += 10;
                        } else {
                            animFrame = 30;
                        }
                    } 
                    
                    break;
            } 
            
        } 
        
        // Inactive frames pause the logic and update only the effect layer, skipping the phase
        // advance below.
        if (!isActive()) {
            currentScreen.pause();
            effectLayer.update();
            return;
        }
        
        if (phase == 3) {
            currentScreen.phase += Application.frameDelta;
        }
    }
    
    /**
     * Scores a collected item. The tier from its cells, the type's base value and the multiplier
     * give the points; the type also adds time and sets the label. In lastMode 1 it can instead
     * end the round.
     */
    public final void collectReward(int idx, boolean bonus) {
    
        
        // Get item properties
        int rewardType = currentScreen.types[idx];
        int[] cells = currentScreen.itemCells[idx];
        
        // bonusTier yields 2 for a 50-point extra, 1 for 25, and anything else for none.
        int mode = bonusTier(cells);
        
        // Only bonus pickups count toward killCount and the per-type tallies checked by
        // hasEnoughItems.
        if (bonus) {
            killCount++;
            highScores[rewardType]++;
        }
        
        // Handle score-based rewards
        if (MainMenuScreen.lastMode == 0) {
            int baseValue = ammoCosts[rewardType];
            int multiplier = currentScreen.multiplier;
            short timeBonus = glyphWidths[rewardType];
            // The score uses the base value times the multiplier. The x5 flash amount below
            // changes only the displayed label and entries.
            int bonusValue = baseValue * multiplier;
            int rewardAmount = baseValue;
            int extraAward = 0;
            int typeBonus = 0;
            
            if (GameApp.flashOn) {
                rewardAmount = ammoCosts[rewardType] * 5;
                addEntry("" + ammoCosts[rewardType], " X 5");
            }
            
            if (multiplier > 1) {
                itemNames[idx] = "+" + rewardAmount + " X" + multiplier;
            } else {
                itemNames[idx] = "+" + rewardAmount;
            }
            
            // Resets the label's scale to 1.0 in 16.16.
            scales[idx] = 65536;
            timeLeft += timeBonus;
            
            // Apply reward based on type
            switch (rewardType) {
                case 0:
                case 1:
                case 4:
                case 9:
                    addEntry("" + Strings.get(8) + "", "" + rewardAmount + " x " + multiplier + " " + Strings.get(309) + " = " + bonusValue + " " + Strings.get(310) + "");
                    break;
                    
                case 2:
                case 3:
                case 6:
                    addEntry("" + Strings.get(304) + "", "" + rewardAmount + " x " + multiplier + " " + Strings.get(309) + " = " + bonusValue + " " + Strings.get(310) + "");
                    break;
                    
                case 5:
                case 7:
                case 8:
                    addEntry("" + Strings.get(305) + "", "" + rewardAmount + " x " + multiplier + " " + Strings.get(309) + " = " + bonusValue + " " + Strings.get(310) + "");
                    typeBonus = 30;
                    frameDelay += 30;
                    addEntry("" + Strings.get(307) + "", "" + 30);
                    break;
            }
            
            if (mode == 2) {
                extraAward = 50;
                bonusPoints += 50;
                addEntry("" + Strings.get(308) + "", "50");
            } else if (mode == 1) {
                extraAward = 25;
                bonusPoints += 25;
                addEntry("" + Strings.get(308) + "", "25");
            }
            
            // For example, a base of 10, multiplier 3, tier 2 and type 7 give 30 + 50 + 30 = 110
            // added to the score.
            int totalScore = bonusValue + 0 + extraAward + typeBonus;
            highScoreIndex += totalScore;
            
        } else if (MainMenuScreen.lastMode == 1) {
            // Shop mode
            try {
                // Any exception from scaleX is ignored, so collection continues.
                MainMenuScreen.instance.mapScreen.scaleX(rewardType);
            } catch (Exception e) {
            }
            
            // With enough items and time left, the end reason is set to 0 but the state is not
            // changed. A non-weapon type empties ammo and ends in state 3 with reason 2.
            if (bonus) {
                if (MainMenuScreen.instance.gameSequence.hasEnoughItems(highScores) && timeLeft > 0) {
                    endReason = 0;
                } else if (MainMenuScreen.instance.gameSequence.isNotWeaponType(rewardType)) {
                    if (ammo > 0) {
                        ammo = 0;
                    }
                    endReason = 2;
                    currentScreen.changeState(3);
                }
            }
        }
        
        // Runs after every pickup, in every mode.
        updateLabels();
    }

    /**
     * Shows intro text 120 in the start layout and re-arms the one-time play of track 1.
     */
    public final void showIntro() {
        TextBox overlay = messageBox;
        overlay.clear();
        overlay.append(bodyText, "" + Strings.get(120) + "");
        overlay.layout();
        setupStartLayout();
        introPlayed = false;
    }

    /**
     * Empties the overlay and returns to the start layout.
     */
    public final void resetLayout() {
        TextBox overlay = messageBox;
        overlay.clear();
        overlay.layout();
        setupStartLayout();
    }
    
    /**
     * Marks the exit as reason 3 and switches the logic to mode 3.
     */
    public final void exitToMenu() {
        endReason = 3;
        currentScreen.setMode(3);
    }

    /**
     * Maps choice 0 to 10, 1 to 11 and any other value to 9.
     */
    private int getSelectedSlot() {
        
        switch (GameApp.choice) {
            case 0:
                return 8 + 2;
                
            case 1:
                return 8 + 3;
        }
        
        return 8 + 1;
    }

    // Fixed-point conversion: value / 320 * 240, truncated toward zero
    private int scaleFixed(int value) {
        // ratio is value in 16.16 divided by 320 in 16.16 (20971520 is 320 << 16), then multiplied
        // by 240 in 16.16 (15728640). For example, 640 gives a ratio of 2.0 (131072), and 131072 *
        // 240 = 31457280, which shifts down to 480.
        int ratio = (int) (((long) (value < 0 ? -(-value << 16) : value << 16) << 16) / 20971520L);
        int scaled = ((ratio ^ 0xf00000) & 0x8000000) != 0 ? -(int) (-ratio * 15728640L >> 16)
                : (int) (ratio * 15728640L >> 16);
        if (scaled < 0) {
            return -(-scaled >> 16);
        }
        return scaled >> 16;
    }

}
