/*
 * Builds and drives the in-game screen, which holds nearly all game state in static fields that
 * the rest of the game reads directly. The constructor loads the image sets, lays out the touch
 * buttons and the HUD and dialog boxes, then sets up the camera, opens the main menu and loads the
 * arcade tables. resetGame starts a new game: it picks a location, calls startLevel with that
 * location's entry, restores the saved level and builds the actors. createActors asks the Aimer
 * how many actors of which types to spawn, loading and sharing image sets per type and difficulty
 * column through the buttonImages cache. Per-actor state lives in parallel 15-slot arrays, so
 * index i in actors, animalStates and animalTimers refers to the same actor.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.AppCanvas;
import com.dorbeno.j2me.lib.gfx.ImageSet;
import com.dorbeno.j2me.lib.gfx.RenderFlags;
import com.dorbeno.j2me.lib.gfx.Rect;
import com.dorbeno.j2me.lib.gui.SmallFont;
import com.dorbeno.j2me.lib.gui.control.ControlListener;
import com.dorbeno.j2me.lib.gui.layout.LayoutHeader;
import com.dorbeno.j2me.lib.gui.layout.LayoutNode;
import com.dorbeno.j2me.lib.gui.layout.LayoutScreen;
import com.dorbeno.j2me.lib.gui.layout.LevelRunner;
import com.dorbeno.j2me.lib.gui.layout.MainFont;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.util.CollisionMap;
import com.dorbeno.j2me.lib.util.DataFiles;
import com.dorbeno.j2me.lib.util.TextTable;
import java.util.Vector;

public class GameScreen extends LayoutScreen implements ControlListener
{
    public static Aimer aimer;

    // Actor instances for the current wave
    Actor[] actors = null;
    /**
     * Parallel per-actor slot arrays of fixed length 15; createActors writes index i for every
     * actor the Aimer reports, so aimer.actorCount must stay at or below 15.
     */
    public int[] animalStates = new int[15];
    public int[] animalTimers = new int[15];
    public String[] labels = new String[15];
    public int[] actorData = new int[15];

    private CollisionMap collisionMap = null;

    /**
     * Both values are computed once when the class is initialised, from the AppCanvas size at that
     * moment, and do not follow later changes to the screen size.
     */
    public static int iconSpacing     =  AppCanvas.screenWidth * 4;
    public static int bottomMargin    =  AppCanvas.screenHeight + toScreenY(80);

    public static final String[] helpLines;

    public static final String[] ammoLabels;

    static String levelName;

    static String  midWolfKey;

    // Image set names, indexed by actor type and difficulty
    public static final String[][] textTable;

    public static final String[] actorNames;

    public static final int[][] actorFrames;

    public static final int[] coefficients;
    private static final int[][][] animFrames;

    public static ImageSet mainImage;
    public static RenderFlags markerSprites;
    public static int mode2;
    public static int stateAiming;
    public static int stateShooting;
    public static int hasNewRecord;
    public static int rankSlot;
    public static int coinTotal;

    public static int frame;

    public static int extraIconIndex;

    public static Rect[] hitAreas;

    public static int[] animalSpeeds;
    public static ImageSet backdrop;
    public static ImageSet backdrop2;
    public static SmallFont activeMenu;
    public static SmallFont bodyText;
    /**
     * Cache of loaded image sets shaped like textTable: row by actor type id (0..9), column by
     * difficulty (0..2). Rows 0 and 9 hold the same objects, and row 6 column 0 points at row 0
     * column 1.
     */
    private ImageSet[][] buttonImages = new ImageSet[10][3];
    public static RenderFlags gameIcon;
    public static RenderFlags buttonFont;
    public static RenderFlags animalIcon;
    public static RenderFlags bonusSprite;
    public static RenderFlags bulletSprite;
    public static RenderFlags[] iconImages;
    public static LayoutHeader hudLayoutTop;
    public static LayoutNode hudLayout;
    public static LayoutNode[] buttonBoxes;
    public static LayoutNode[] menuLayouts;
    public static LevelRunner levelRunner;
    public static int gameMode;
    public static int cellCount;
    public static byte[] locationData;
    public static byte[][] cellStates;
    public static byte[][] dontKillData;
    public static short[][] levelShorts;
    public static short[][] clipsPerKill;
    public static short[] tempShorts;
    public static short[] populationTotal;
    public static byte[][] populationTypes;
    public static short[][] populationChance;
    public static short[][] populationMin;
    public static int score;
    public static int secondaryScore;
    static int displayWidth;
    static int displayHeight;
    public static int screenWidth;
    public static int screenHeight;

    public static Rect coinClipArea;

    public static int dialogMinY;
    private static int dialogPadding;

    public static int currentTimestamp;
    public static int lastIndex;
    public static boolean paused;
    public static int locationIndex;
    public static int bonusCount;

    public static int animTime;

    public static int[] animalSpawnDelays;
    public static boolean isTutorial;

    // Spawn counts per actor type, filled by rollSpawnCounts
    static int[] animalHitTimers;

    public static final int cameraHeight;

    public static boolean isArcadeMode()
    {
        return (gameMode != 0);
    }

    int dragStartX;
    public int bonusPoints = 0;
    public static int bonusPoints2;
    public static int hudY;
    private static int[] animalTargetsX = new int[2];
    private static int[] animalTargetsY = new int[2];
    private static int animalSpeedX;
    private static int[] aimVector = new int[2];
    private static int cameraOffY;
    private static int cameraScale;
    /**
     * Placeholder sizes; the constructor replaces both with the first frame size of the "crate"
     * animation.
     */
    private int boxWidth = 32;
    private int boxHeight2 = 32;
    public static short[] ammo;
    public static LayoutNode dialog;
    public static RenderFlags backIcon;
    public static RenderFlags menuBarIcon;
    public static RenderFlags closeIcon;

     public static final int toScreenX(int x)
    { 
        return AppCanvas.toScreenX(x);
    }

    public static  final int toScreenY(int y)
    { 
        return AppCanvas.toScreenY(y);
    }

    public final void onHide() {
    }
    
    
    /**
     * The cast requires GameManager.activeScreen to be a MainFont; any other type throws
     * ClassCastException before the rest of the opening steps run.
     */
    public final void onOpen()
    {
        ((MainFont) GameManager.activeScreen).focusedItem = null;
        Application.prepareScreen();
        stopMusic();
        updateUnits();
        // Only in mode 1 is the level runner reset and restarted each time the screen opens; other
        // modes leave it as it was.
        if (gameMode == 1) {
            levelRunner.reset();
            levelRunner.start();
        }
        Application.log("After gameScreen open");
    }

    /**
     * Refreshing the screen discards the loaded level via unloadLevel.
     */
    public final void onRefresh() {
        unloadLevel();
    }

    /**
     * The order of steps matters: markerSprites must be loaded before the hit areas are sized from
     * it, the fonts and gameIcon before hudY, and backIcon before dialogMinY; the camera, menu and
     * arcade tables are set up last.
     */
    public GameScreen()
    {
        screenWidth     = AppCanvas.screenWidth;
        screenHeight    = AppCanvas.screenHeight;
        coinClipArea    = AppCanvas.screenRect;
        Application.freeMemory();
        aimer = new Aimer();
        Application.freeMemory();
        backdrop        = new ImageSet("/game.is", false);
        backdrop2       = new ImageSet("/menubar.is", false);
        mainImage       = new ImageSet("/touchscreen.is", false);
        
        markerSprites   = mainImage.getAnimation("touch-icon");
        // Each touch button's hit area is twice its sprite size in both directions, except the
        // exit button, whose height is three times the sprite height.
        int move_btn_height     = markerSprites.getImageHeight(mode2) << 1;
        int buttonHeight        = markerSprites.getImageHeight(stateAiming) << 1;
        int shoot_btn_height    = markerSprites.getImageHeight(stateShooting) << 1;
        int swap_btn_height     = markerSprites.getImageHeight(hasNewRecord) << 1;
        int exit_btn_height     = markerSprites.getImageHeight(rankSlot) * 3;
        
        int move_btn_width      = markerSprites.getImageWidth(mode2) << 1;
        int button_width      = markerSprites.getImageWidth(stateAiming) << 1;
        int shoot_btn_width     = markerSprites.getImageWidth(stateShooting) << 1;
        int swap_btn_width     = markerSprites.getImageWidth(hasNewRecord) << 1;
        int exit_btn_width      = markerSprites.getImageWidth(rankSlot) << 1;
        
        int button_padding = 0;
        int margin    = 40;
        // The buttons stack up from the bottom edge, leaving a 40-pixel margin: the aim button
        // sits lowest, the shoot and swap row above it, and the move button above that. For
        // example, with screenHeight 320 and every sprite doubled to 20 pixels high, the aim
        // button starts at y 260, shoot and swap at 240 and move at 220; move and aim both start
        // at x equal to the shoot width.
        hitAreas[mode2]     = new Rect(shoot_btn_width / 1, screenHeight - buttonHeight / 1 - shoot_btn_height / 1 - move_btn_height / 1 - margin + button_padding, move_btn_width, move_btn_height);
        hitAreas[stateAiming]     = new Rect(shoot_btn_width / 1, screenHeight - buttonHeight / 1 - margin + button_padding, button_width, buttonHeight);
        hitAreas[stateShooting]     = new Rect(0, screenHeight - buttonHeight / 1 - shoot_btn_height / 1 - margin + button_padding, shoot_btn_width, shoot_btn_height);
        hitAreas[hasNewRecord]     = new Rect(shoot_btn_width / 1 + move_btn_width / 1, screenHeight - buttonHeight / 1 - shoot_btn_height / 1 - margin + button_padding, swap_btn_width, swap_btn_height);
        // The exit button hugs the right edge; with screenWidth 240, an exit width of 20 and an
        // exit height of 30 on a 320-high screen, it starts at x 220, y 270, using half the usual
        // margin.
        hitAreas[rankSlot]     = new Rect(screenWidth - exit_btn_width / 1, screenHeight - exit_btn_height / 1 - margin / 2 + button_padding, exit_btn_width, exit_btn_height);
        
        activeMenu         = MainFont.menuFont;
        bodyText         = MainFont.bodyFont;
        gameIcon  = backdrop.getAnimation("gameicon");
        buttonFont = backdrop.getAnimation("pausemenu");
        backdrop.getAnimation("AmmoIcon");
        animalIcon   = backdrop.getAnimation("AnimalIcon");
        backdrop.getAnimation("WeaponIcon");
        iconImages[0] = backdrop.getAnimation("ug-flashbang");
        iconImages[1] = backdrop.getAnimation("ug-camoflage");
        iconImages[2 ] = backdrop.getAnimation("ug-rifle-grip");
        iconImages[3] = backdrop.getAnimation("ug-shotgun-grip");
        iconImages[4] = backdrop.getAnimation("ug-shotgun-reload");
        iconImages[5] = backdrop.getAnimation("ug-crossbow-grip");
        iconImages[6] = backdrop.getAnimation("ug-crossbow-range");
        short buttonW = iconImages[0].getFrameWidth(0);
        short buttonH = iconImages[0].getFrameHeight(0);
        // This area is placed left of the right edge by one and a half times the first upgrade
        // icon's height and above the exit button by one and a half times its width plus 20
        // pixels; its width is taken from the icon height and its height from the icon width.
        hitAreas[coinTotal]     = new Rect(screenWidth - buttonH * 3 / 2, screenHeight - exit_btn_height / 1 - buttonW * 3 / 2 - 20, buttonH, buttonW);
        bonusSprite         = backdrop.getAnimation("iconpin");
        bulletSprite         = backdrop.getAnimation("iconstar");
        // hudY is the top of the bottom band, which is two gameIcon frames plus one line of body
        // text high; the HUD content area ends there.
        hudY           = screenHeight - 2 * gameIcon.getFrameHeight(0) - bodyText.getHeight();
        hudLayout.layoutType = 3;
        // The top and main HUD layouts share bounds: they start one body-text line down and span
        // 11/12 of the width with a 1/24 margin on the left. With a width of 240 that gives x 10
        // and width 220, leaving 10 pixels on each side.
        hudLayout.bounds.y = hudLayoutTop.bounds.y = bodyText.getHeight();
        hudLayout.bounds.height = hudLayoutTop.bounds.height = (short)(hudY - hudLayout.bounds.y);
        hudLayout.bounds.x = hudLayoutTop.bounds.x = (short)(screenWidth / 24);
        hudLayout.bounds.width = hudLayoutTop.bounds.width = (short)(screenWidth * 11 / 12);
        backIcon  = backdrop.getAnimation("willy");
        closeIcon  = backdrop.getAnimation("crate");
        boxWidth    = closeIcon.getFrameWidth(0);
        boxHeight2   = closeIcon.getFrameHeight(0);
        menuBarIcon  = backdrop2 .getAnimation("menubar");
        dialogPadding       = toScreenY(8);
        // The smallest dialog height is the back icon height (0 when that animation is missing)
        // plus one body text line plus padding above and below.
        dialogMinY  = (backIcon != null ? backIcon.getFrameHeight(0) : 0) + (MainFont.bodyFont.getHeight()) + dialogPadding * 2;
        dialog         = new LayoutNode();
        dialog.layoutType     = 3;
        dialog.bounds.width = (short)toScreenX(160);
        for(int i=0 ; i<2 ; i++)
        {
            buttonBoxes[i] = new LayoutNode();
        }
        
        for(int i = 0; i < 3; i++)
        {
            menuLayouts[i]  = new LayoutNode();
        }
        // Camera data is scaled before preset 0 is loaded, so the preset is applied to the scaled
        // values.
        scaleCameraData();
        loadCameraPreset(0);
        openMainMenu();
        loadArcadeData();
    } // GameScreen ()
    
    // Loads the arcade mode tables (location, time, kill types, clips per kill,
    // don't-kill types, penalty points) and the arcade population tables
    // (total, types, chances, minimums) from their resource files
    private void loadArcadeData()
    {
        // readTable fills this vector with the table rows and returns the column keys; each key's
        // position is the column index passed to getBytes or getShorts.
        Vector lines = new Vector();
        
        String keys[] = DataFiles.readTable("/arcademode.bin", lines);
        
        for (int i = 0; i < keys.length; ++i) {
            // Keys are compared exactly; unknown keys are skipped, and a key that appears twice
            // leaves the data of its last column in place.
            if (keys[i].compareTo("Location") == 0) {
                locationData = DataFiles.getBytes(lines, i);
                if (locationData == null) {
                    continue;
                }
            } else if (keys[i].compareTo("TimeSecs") == 0) {
                tempShorts = DataFiles.getShorts(lines, i);
                if (tempShorts == null) {
                    continue;
                }
            } else if (keys[i].compareTo("KillType1") == 0) {
                cellStates[0] = DataFiles.getBytes(lines, i);
                if (cellStates[0] == null) {
                    continue;
                }
            } else if (keys[i].compareTo("KillType2") == 0) {
                cellStates[1] = DataFiles.getBytes(lines, i);
                if (cellStates[1] == null) {
                    continue;
                }
            } else if (keys[i].compareTo("KillType3") == 0) {
                cellStates[2] = DataFiles.getBytes(lines, i);
                if (cellStates[2] == null) {
                    continue;
                }
            } else if (keys[i].compareTo("ClipsPerKill1") == 0) {
                clipsPerKill[0] = DataFiles.getShorts(lines, i);
                if (clipsPerKill[0] == null) {
                    continue;
                }
            } else if (keys[i].compareTo("ClipsPerKill2") == 0) {
                clipsPerKill[1] = DataFiles.getShorts(lines, i);
                if (clipsPerKill[1] == null) {
                    continue;
                }
            } else if (keys[i].compareTo("ClipsPerKill3") == 0) {
                clipsPerKill[2] = DataFiles.getShorts(lines, i);
                if (clipsPerKill[2] == null) {
                    continue;
                }
            } else if (keys[i].compareTo("DontKillType1") == 0) {
                dontKillData[0] = DataFiles.getBytes(lines, i);
                if (dontKillData[0] == null) {
                    continue;
                }
            } else if (keys[i].compareTo("DontKillType2") == 0) {
                dontKillData[1] = DataFiles.getBytes(lines, i);
                if (dontKillData[1] == null) {
                    continue;
                }
            } else if (keys[i].compareTo("DontKillType3") == 0) {
                dontKillData[2] = DataFiles.getBytes(lines, i);
                if (dontKillData[2] == null) {
                    continue;
                }
            } else if (keys[i].compareTo("PenaltyPoints1") == 0) {
                levelShorts[0] = DataFiles.getShorts(lines, i);
                if (levelShorts[0] == null) {
                    continue;
                }
            } else if (keys[i].compareTo("PenaltyPoints2") == 0) {
                levelShorts[1] = DataFiles.getShorts(lines, i);
                if (levelShorts[1] == null) {
                    continue;
                }
            } else if (keys[i].compareTo("PenaltyPoints3") == 0) {
                levelShorts[2] = DataFiles.getShorts(lines, i);
            }
        }
        
        // Clearing the rows drops the parsed rows once their columns have been copied out, before
        // the second table is read into a fresh vector.
        lines.removeAllElements();
        
        lines = new Vector();
        
        // The population table is read the same way; its rows 0..4 (Type, Chance and Min) line up,
        // so row j of each describes the same spawn group.
        keys = DataFiles.readTable("/arcadepopulation.bin", lines);
        
        for (int i = 0; i < keys.length; ++i) {
            if (keys[i].compareTo("Total") == 0) {
                populationTotal = DataFiles.getShorts(lines, i);
                if (populationTotal == null) {
                    continue;
                }
            } else if (keys[i].compareTo("Type1") == 0) {
                populationTypes[0] = DataFiles.getBytes(lines, i);
                if (populationTypes[0] == null) {
                    continue;
                }
            } else if (keys[i].compareTo("Type2") == 0) {
                populationTypes[1] = DataFiles.getBytes(lines, i);
                if (populationTypes[1] == null) {
                    continue;
                }
            } else if (keys[i].compareTo("Type3") == 0) {
                populationTypes[2] = DataFiles.getBytes(lines, i);
                if (populationTypes[2] == null) {
                    continue;
                }
            } else if (keys[i].compareTo("Type4") == 0) {
                populationTypes[3] = DataFiles.getBytes(lines, i);
                if (populationTypes[3] == null) {
                    continue;
                }
            } else if (keys[i].compareTo("Type5") == 0) {
                populationTypes[4] = DataFiles.getBytes(lines, i);
                if (populationTypes[4] == null) {
                    continue;
                }
            } else if (keys[i].compareTo("Chance1") == 0) {
                populationChance[0] = DataFiles.getShorts(lines, i);
                if (populationChance[0] == null) {
                    continue;
                }
            } else if (keys[i].compareTo("Chance2") == 0) {
                populationChance[1] = DataFiles.getShorts(lines, i);
                if (populationChance[1] == null) {
                    continue;
                }
            } else if (keys[i].compareTo("Chance3") == 0) {
                populationChance[2] = DataFiles.getShorts(lines, i);
                if (populationChance[2] == null) {
                    continue;
                }
            } else if (keys[i].compareTo("Chance4") == 0) {
                populationChance[3] = DataFiles.getShorts(lines, i);
                if (populationChance[3] == null) {
                    continue;
                }
            } else if (keys[i].compareTo("Chance5") == 0) {
                populationChance[4] = DataFiles.getShorts(lines, i);
                if (populationChance[4] == null) {
                    continue;
                }
            } else if (keys[i].compareTo("Min1") == 0) {
                populationMin[0] = DataFiles.getShorts(lines, i);
                if (populationMin[0] == null) {
                    continue;
                }
            } else if (keys[i].compareTo("Min2") == 0) {
                populationMin[1] = DataFiles.getShorts(lines, i);
                if (populationMin[1] == null) {
                    continue;
                }
            } else if (keys[i].compareTo("Min3") == 0) {
                populationMin[2] = DataFiles.getShorts(lines, i);
                if (populationMin[2] == null) {
                    continue;
                }
            } else if (keys[i].compareTo("Min4") == 0) {
                populationMin[3] = DataFiles.getShorts(lines, i);
                if (populationMin[3] == null) {
                    continue;
                }
            } else if (keys[i].compareTo("Min5") == 0) {
                populationMin[4] = DataFiles.getShorts(lines, i);
            }
        }
        
        lines.removeAllElements();
    }
    
    /** Resets game state for a new game and starts a level at a random location */
    public final void resetGame() {
        // The location is picked at random and later used to index locationData, so the Location
        // column must hold an entry for every value Aimer.random(0, 5) can return.
        locationIndex = Aimer.random(0, 5);
        aimer.reset();
        currentTimestamp = 0;
        paused = false;
        bonusPoints2 = 0;
        score = 0;
        isTutorial = false;
        ammo[0] = 0;
        GameApp.levelEnded = false;
        GameApp.gameEnded = false;
        cellCount = 3;
        // Starting from zero, the timestamp for a new game ends up at 60000.
        currentTimestamp += 60000;
        GameApp.currentLevel = 0;
        GameApp.savedLevel = 0;
        // A failure while starting the level is only printed; resetGame still clears the labels,
        // restores the level and builds the actors.
        try {
            startLevel(locationData[locationIndex]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        bonusCount = 0;
        // All 15 label slots are reset to empty strings rather than null, so code that reads them
        // gets an empty string.
        for (int i = 0; i < 15; i++) {
            labels[i] = "";
        }
        // restoreLevel reloads the saved level, which was set to 0 above; startLevel has already
        // called it once in game type 0.
        restoreLevel();
        aimer.setMode(4);
        createActors();
    }
    
    /** Returns true once the game-over state has been set */
    public final boolean isFinished() {
        if (aimer.state == 3) {
            return true;
        }
        return false;
    }
    
    /** Trigger game-over state by flagging Aimer as done */
    public final void finishGame() {
        aimer.state = 3;
    }
    
    /** Builds the per-type spawn counts for the given population column */
    public final int[] rollSpawnCounts(int difficulty) {
        int j;
        // The counts array is shared and static, so it is cleared on every call before new counts
        // are added.
        for (j = 0; j < animalHitTimers.length; j++) {
            animalHitTimers[j] = 0;
        }
        
        // Each of the five population rows adds its minimum for the chosen column to one rolled
        // type. For example, with minimums 2, 1, 0, 3, 0 and rolled types 0, 5, 0, 0, 5, type 0
        // gets 5 and type 5 gets 1.
        for (j = 0; j < 5; j++) {
            int t = rollType();
            if (GameApp.fixedSpawn) {
                t = getFallbackType();
            }
            if (t != 10) {
                short min = populationMin[j][difficulty];
                animalHitTimers[t] += min;
            }
        }
        // One extra actor is then added at most: a single roll from 1..100 is checked against each
        // row's chance in turn, and the first row whose chance is at least the roll adds one to a
        // newly rolled type. With a roll of 40 and chances 30 then 50, row 0 is skipped and row 1
        // adds the actor.
        for (j = 0; j < 1; j++) {
            int randNum = Aimer.random(1, 100);
            int k;
            for (k = 0; k < 5; k++) {
                short chance = populationChance[k][difficulty];
                
                int t = rollType();
                
                if (GameApp.fixedSpawn) {
                    t = getFallbackType();
                }
                if (t == 10) {
                    continue;
                }
                if (randNum > chance) {
                    continue;
                }
                animalHitTimers[t] += 1;
                break;
            }
        }
        // The returned array is the static animalHitTimers itself, so the next call overwrites the
        // counts a caller holds.
        return animalHitTimers;
    }
    /** Spawn type used when the fixed-spawn flag is set */
    public final int getFallbackType() {
        return 5;
    }
     /** Picks a spawn type at random: 5 for rolls of 3 and 8, else 0 */ 
    public final int rollType() {
        int result = -1;
        // Every case other than 3 and 8, including any value outside 0..8, gives type 0.
        switch (Aimer.random(0, 10)) {
        case 0:
            result = 0;
        break;
        case 1:
            result = 0;
        break; 
        case 2:
            result = 0;
            break;
        case 3:
            result = 5;
        break;
        case 4:
            result = 0;
            break;
        case 5:
            result = 0;
        break;
        case 6:
            result = 0;
        break;
        case 7:
            result = 0;
        break;
        case 8:
            result = 5;

        break;
        default:
            result = 0;
        }
        return result;        
    }// end rollType
    
    private void loadSlotSprites() {
        for (int i = 0; i < 3; i++) {
            // Each difficulty column is loaded at most once, and only when textTable names an
            // image set for it; the path is the name wrapped as "/name.is". Row 9 receives the
            // same object, so types 0 and 9 draw with identical images.
            if (buttonImages[0][i] == null && textTable[0][i] != null) {
                buttonImages[0][i] = 
                    new ImageSet(new StringBuffer().append("/").append(textTable[0][i]).append(".is").toString(), true);
                buttonImages[9][i]   = buttonImages[0][i];
            } // end if
        } // end for
        // Type 6 at difficulty 0 reuses the type 0 difficulty 1 set; if that column has no name it
        // stays null.
        buttonImages[6][0]   = buttonImages[0][1];
    }
    
    // Lazy-load and cache the image sets for the given actor type
    private void loadLevelSprites(int slotIndex) {
        // Types 0, 9 and 6 share the slot sprites; every other type id fills row 5, loading each
        // named column once and clearing any column whose name is null.
        if (slotIndex == 0 || slotIndex == 9 || slotIndex == 6) {
            loadSlotSprites();
        } else {
            for (int i = 0; i < 3; i++) {
                if (textTable[5][i] != null) {
                    if (buttonImages[5][i] == null) {
                        buttonImages[5][i] = 
                                new ImageSet(new StringBuffer().append("/").append(textTable[5][i]).append(".is").toString(), true);
                    }// end if
                } else {
                    buttonImages[5][i] = null;
                }// end else
            }// end for
        }// end else
    }// end loadLevelSprites
    
    // Compute difficulty index (0..2) from the second entry of the given array
    public static final int getDifficulty(int[] clipArray) {
        // Returns the first column whose coefficient is at least the value at index 1 of the
        // array. With coefficients of, say, 10, 20 and 30, a value of 15 gives 1, while 35 matches
        // none and falls back to 0 rather than to the highest column.
        for (int i = 0; i < 3; i++) {
            if (clipArray[1] <= coefficients[i]) {
                return i;
            }
        } 
        return 0;
    }
    
    // Index of the first non-null entry for the given type, or -1
    public static final int firstValidIndex(int typeID) {
        // Scans columns from 0 upward; lastValidIndex below scans the same row from 2 downward,
        // and both return -1 when the row holds no name.
        for (int i = 0; i < 3; i++) {
            if (textTable[typeID][i] != null) {
                return i;
            }
        } 
        return -1;
    }// end firstValidIndex
    
    // Index of the last non-null entry for the given type, or -1
    public static final int lastValidIndex(int typeID) {
        for (int i = 2; i >= 0; i--) {
            if (textTable[typeID][i] != null) {
                return i;
            }
        } 
        return -1;
    }// end lastValidIndex
    
    // Find an already-loaded Actor for the given animal type id to clone from    
    final Actor findActor(int typeID) {
        // Scans only the first actorCount slots and skips null ones. While createActors is filling
        // the array, only earlier slots are set, so this finds the first earlier actor of the same
        // type.
        for (int i = 0; i < aimer.actorCount; i++) {
            if (actors[i] != null && aimer.actorTypes[i] == typeID) {
                return actors[i];
            }
        } 
        return null;
    }
    
    public final void startLevel(int timestamp) {
        // In game type 0 the spawn delays are cleared and the intro dialog with text 173 is shown
        // before the level loads.
        if (GameManager.gameType == 0) {
            animTime = 0;
            for (int i = 0; i < animalSpawnDelays.length; i++) {
                animalSpawnDelays[i] = 0;
            }
            GameApp.showingIntro = true;
            String message;
            showDialog(message = new StringBuffer().append("").append(TextTable.get(173)).append("").toString(), false);
        }
        
        bonusCount = 0;
        clearTexts();
        refreshInfo();
        loadLevel(timestamp);
        aimer.prepare();
        
        // Game type 0 always restores the saved level here; other types do so only once after a
        // tutorial, clearing the flag so later levels skip it.
        if (GameManager.gameType != 0) {
            if (isTutorial) {
                restoreLevel();
                isTutorial = false;
            }// end if
        } else {
            restoreLevel();
        }
        // The camera targets, offset and scale restart from the same fixed values on every level,
        // with the aim vector copied from the X targets, before preset 0 is loaded over them.
        animalTargetsX[0] = 32768;
        animalTargetsX[1] = 32768;
        animalTargetsY[1] = animalTargetsY[0] = animalSpeedX = 0;
        cameraOffY        =   cameraScale = 32768;
        aimVector[0]      =   animalTargetsX[0];
        aimVector[1]      =   animalTargetsX[1];
        loadCameraPreset(0);
    }// end startLevel
    
    public final void createActors() {
        int[] l;        
        // Game type 1 keeps whatever actor setup the Aimer already holds; type 0 rolls counts from
        // population column 0, and any other type loads Aimer preset 9.
        if (GameManager.gameType != 1) {
            if (GameManager.gameType == 0) {
                l = rollSpawnCounts(0);
                aimer.populate(l);
            } else {
                aimer.loadPreset(9);
            } 
        } // end if        
        // A new array is made for each wave, so actors from an earlier wave are no longer
        // reachable through it.
        actors = new Actor[aimer.actorCount];
        for (int i = 0; i < aimer.actorCount; i++) {
            int typeID  =  aimer.actorTypes[i];
            // The lookup runs before actors[i] is assigned, so it can only return an earlier actor
            // and never the one being built.
            Actor actor = findActor(typeID);
            actors[i] = new Actor();
            int difficulty = getDifficulty(aimer.actorStats[i]);
            loadLevelSprites(typeID);
            // A first actor of a type is built from its name and image set; later ones copy the
            // first and then take the image set for their own difficulty, since their stats may
            // place them in another column.
            if (actor == null) {
                actors[i].init(actorNames[typeID], buttonImages[typeID][difficulty]);
            } else {
                actors[i].copyFrom(actor);
                actors[i].setImageSet(buttonImages[typeID][difficulty]);
            }// end else
            aimer.registerActor(typeID, actors[i]);
            (actors[i]).setAnimation(actorFrames[typeID][difficulty]);
            // Each actor starts with its state value set to 65536 and its timer at 0.
            aimer.initActor(i, 0, 32767);
            animalStates[i] = 65536;
            animalTimers[i] = 0;
        }// end for
        // finishSetup runs once after every actor has been registered and initialised.
        aimer.finishSetup();
    }// end createActors
    
    /**
     * Re-applies the image set and animation after an actor's stats change its difficulty column;
     * it does not load images, so the set for the new column must already be cached.
     */
    public final void refreshActor(int index) {
        int typeID  = aimer.actorTypes[index];
        int difficulty = getDifficulty(aimer.actorStats[index]);
        actors[index].setImageSet(buttonImages[typeID][difficulty]);
        actors[index].setAnimation(actorFrames[typeID][difficulty]);
    }// end refreshActor
    
    public final void restoreLevel() {
        // Makes the saved level current again and enters it, so any progress made since the last
        // save is replaced.
        GameApp.currentLevel = GameApp.savedLevel;
        enterLevel(GameApp.currentLevel);
    }// end restoreLevel
}
