/*
 * Sets up the play screen: the constructor loads the sprite sheets, sizes the shared message
 * panels, scales the camera table and reads the arcade tables from two data files into static
 * arrays. startRound resets the round, picks a random arcade location and calls startStage, which
 * shows the opening message, loads the stage, recentres the aim and rebuilds the camera through
 * setCameraPreset. spawnSprites then creates one ClipItem per animal. Sprite sets are loaded on
 * first need into tileImages, per type and variant, and sprites of one type share them. Most state
 * is static and shared with GameLogic, GameApp and MainMenuScreen, whose lastMode decides how
 * messages and the animal population are chosen.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.Camera3D;
import com.dorbeno.j2me.lib.gfx.Renderer;
import com.dorbeno.j2me.lib.gfx.ScreenInfo;
import com.dorbeno.j2me.lib.gfx.Sprite;
import com.dorbeno.j2me.lib.gfx.SpriteSet;
import com.dorbeno.j2me.lib.gui.GameFont;
import com.dorbeno.j2me.lib.gui.control.Control;
import com.dorbeno.j2me.lib.gui.control.ControlListener;
import com.dorbeno.j2me.lib.gui.layout.MenuLayout;
import com.dorbeno.j2me.lib.gui.layout.Screen;
import com.dorbeno.j2me.lib.gui.layout.Styles;
import com.dorbeno.j2me.lib.gui.layout.TextPanel;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedPoint;
import com.dorbeno.j2me.lib.sys.VectorMath;
import com.dorbeno.j2me.lib.util.DataFile;
import com.dorbeno.j2me.lib.util.LevelData;
import com.dorbeno.j2me.lib.util.TextTable;
import java.util.Vector;

// Main game screen: loads assets, sets up cameras and rounds, and creates the animal sprites.

public class GameScreen extends Screen implements ControlListener {

    // Current game logic instance.
    public static GameLogic currentScreen;
    // One sprite per animal of the current stage.
    ClipItem[] sprites = null;
    /**
     * Per-animal slots with room for 15; spawnSprites writes slotIds and positions at every animal
     * index, so a stage with more than 15 animals would index past the end.
     */
    public int[] slotIds = new int[15];
    public int[] positions = new int[15];
    public String[] itemNames = new String[15];
    public int[] scales = new int[15];
    private LevelData levelData = null;
    /**
     * The board spans four screen widths.
     */
    public static int boardWidth = ScreenInfo.width * 4;
    public static int cameraY = ScreenInfo.height + scaleY(80);

    public static final String[] mapThemes;
    public static final String[] hintTexts;
    static String boarName;
    static String bearMidName;
    private static String cameraKey;
    // Sprite set name[type][variant] for every animal; null = not present.
    public static final String[][] animalTable;
    public static final String[] animalNames;
    public static final int[][] animalWeights;
    public static final int[] animalThresholds;
    private static final int[][][] frameIndices;
    public static SpriteSet gameSprites;
    public static SpriteSet bannerImage;
    public static GameFont buttonLeft;
    public static GameFont bodyText;

    // Loaded sprite sets [type][variant].
    private SpriteSet[][] tileImages = new SpriteSet[10][3];
    public static Sprite arrowImage;
    // Current crosshair.
    public static Sprite bowImage;
    public static Sprite gameIcon;
    public static Sprite fontSmall;
    public static Sprite animalIcon;
    public static Sprite flagImage;
    public static Sprite fireImage;
    // Upgrade icons.
    public static Sprite[] coinIcons;
    public static MenuLayout menuLayoutLeft;
    public static TextPanel messageBox;
    public static TextPanel[] layoutPanels;
    public static TextPanel[] bottomLayouts;

    // === Instance fields ===
    private int crosshairX = 0;
    private int crosshairY = 0;
    private int recoilX = 0;
    private int recoilY = 0;
    private int selectedIndex = 0;
    private boolean dirty = false;
    public static Control primaryControl;
    public static Control secondaryControl;
    public static int animalTypeCount;
    public static byte[] levelLocations;
    public static byte[][] itemStates;
    public static byte[][] dontKillTypes;
    public static short[][] penaltyPoints;
    public static short[][] clipsPerKill;
    public static short[] musicData;
    public static short[] musicOffsets;
    public static byte[][] populationTypes;
    public static short[][] populationChances;
    public static short[][] populationMins;
    public static int elapsedTime;
    public static int screenWidth;
    public static int screenHeight;
    public static Renderer textStyle;
    public static int level;
    private static int padding;
    public static EffectManager effectLayer;
    public static int timeLeft;
    public static boolean gameOver;
    public static int currentIndex;
    public static int highScoreIndex;
    public static int highScoreCount;
    public static int[] highScores;
    public static boolean modeChanged;
    /**
     * Output of rollSpawnCounts, indexed by animal type; it needs at least 10 entries because the
     * rollers return types up to 9.
     */
    static int[] spawnCounts;
    /**
     * View matrix built by lookAt in setCameraPreset; cameraMatrixB holds the perspective matrix,
     * and combine merges the two.
     */
    private static int[][] cameraMatrixA;
    private static int[][] cameraMatrixB;

    // === Constructor ===
    public GameScreen() {
        // Screen size and renderer are copied first because the layout sums below read screenWidth
        // and screenHeight.
        screenWidth = ScreenInfo.width;
        screenHeight = ScreenInfo.height;
        textStyle = ScreenInfo.renderer;
        Application.tick();
        currentScreen = new GameLogic();
        Application.tick();
        gameSprites = new SpriteSet("/game.is", false);
        bannerImage = new SpriteSet("/menubar.is", false);
        buttonLeft = Styles.titleFont;
        bodyText = Styles.bodyFont;
        // coinIcons must already hold at least seven slots; the constructor fills indices 0 to 6
        // but never allocates the array.
        gameIcon = gameSprites.getSprite("gameicon");
        fontSmall = gameSprites.getSprite("pausemenu");
        gameSprites.getSprite("AmmoIcon");
        animalIcon = gameSprites.getSprite("AnimalIcon");
        gameSprites.getSprite("WeaponIcon");
        coinIcons[0] = gameSprites.getSprite("ug-flashbang");
        coinIcons[1] = gameSprites.getSprite("ug-camoflage");
        coinIcons[2] = gameSprites.getSprite("ug-rifle-grip");
        coinIcons[3] = gameSprites.getSprite("ug-shotgun-grip");
        coinIcons[4] = gameSprites.getSprite("ug-shotgun-reload");
        coinIcons[5] = gameSprites.getSprite("ug-crossbow-grip");
        coinIcons[6] = gameSprites.getSprite("ug-crossbow-range");
        flagImage = gameSprites.getSprite("iconpin");
        fireImage = gameSprites.getSprite("iconstar");
        // Height left below two icon rows and one text line.
        playfieldHeight = (screenHeight - gameIcon.getHeight(0) * 2) - bodyText.getHeight();
        messageBox.alignment = 3;
        // The message box and the left menu share one rectangle, starting one text line down. On a
        // 240 pixel wide screen x is 240 / 24 = 10 and the width is 240 * 11 / 12 = 220, which
        // leaves the same 10 pixels on the right.
        messageBox.bounds.y = menuLayoutLeft.bounds.y = bodyText.getHeight();
        messageBox.bounds.height = menuLayoutLeft.bounds.height = (short) (playfieldHeight - messageBox.bounds.y);
        messageBox.bounds.x = menuLayoutLeft.bounds.x = (short) (screenWidth / 24);
        messageBox.bounds.width = menuLayoutLeft.bounds.width = (short) (screenWidth * 11 / 12);
        dialogIcon = gameSprites.getSprite("willy");
        arrowImage2 = gameSprites.getSprite("crate");
        // The crate sprite's frame 0 size replaces the 32 by 32 defaults of bonusW and bonusH.
        bonusW = arrowImage2.getWidth(0);
        bonusH = arrowImage2.getHeight(0);
        headerSprite = bannerImage.getSprite("menubar");
        padding = scaleY(8);
        // level is the height of a dialog row. With a 40 pixel icon, a 16 pixel font and a padding
        // of 8 it is 40 + 16 + 16 = 72. Without an icon it falls back to the font height plus the
        // padding.
        if (dialogIcon != null) {
            level = dialogIcon.getHeight(0) + Styles.bodyFont.getHeight() + padding * 2;
        } else {
            level = Styles.bodyFont.getHeight() + padding * 2;
        }
        bottomLayout = new TextPanel();
        bottomLayout.alignment = 3;
        bottomLayout.bounds.width = (short) scaleX(160);
        // layoutPanels needs at least two slots and bottomLayouts at least three; both arrays are
        // filled here, not allocated.
        for (int i = 0; i < 2; i++) {
            layoutPanels[i] = new TextPanel();
        }
        for (int i = 0; i < 3; i++) {
            bottomLayouts[i] = new TextPanel();
        }
        // decodeCameras must run before setCameraPreset(0), because the preset reads the scaled
        // cameraFov value.
        decodeCameras();
        setCameraPreset(0);
        initMenus();
        // If EffectManager throws, the exception is dropped, effectLayer keeps its previous value
        // and construction goes on.
        try {
            effectLayer = new EffectManager();
        } catch (Exception e) {
        }
        loadArcadeConfig();
    }

    // Reads the arcade mode and arcade population tables.
    private void loadArcadeConfig() {
        // readKeys returns the key names, and the Vector receives their value rows. Key i pairs
        // with value row i, which getBytes and getShorts fetch by that index.
        Vector arcadeValues = new Vector();
        String[] arcadeKeys = DataFile.readKeys("/arcademode.bin", arcadeValues);
        // Keys are matched by exact string comparison. Unknown keys are ignored, a key that
        // appears twice leaves its last row, and a missing key leaves its array as it was.
        for (int i = 0; i < arcadeKeys.length; i++) {
            if (arcadeKeys[i].compareTo("Location") == 0) {
                levelLocations = DataFile.getBytes(arcadeValues, i);
                if (levelLocations == null) {
                }
            } else if (arcadeKeys[i].compareTo("TimeSecs") == 0) {
                musicData = DataFile.getShorts(arcadeValues, i);
                if (musicData == null) {
                }
            } else if (arcadeKeys[i].compareTo("KillType1") == 0) {
                // The numeric suffix of a key picks the outer index, so KillType1 fills
                // itemStates[0] and KillType3 fills itemStates[2]. The ClipsPerKill, DontKillType
                // and PenaltyPoints rows follow the same rule, and the outer arrays must exist
                // beforehand.
                itemStates[0] = DataFile.getBytes(arcadeValues, i);
                if (itemStates[0] == null) {
                }
            } else if (arcadeKeys[i].compareTo("KillType2") == 0) {
                itemStates[1] = DataFile.getBytes(arcadeValues, i);
                if (itemStates[1] == null) {
                }
            } else if (arcadeKeys[i].compareTo("KillType3") == 0) {
                itemStates[2] = DataFile.getBytes(arcadeValues, i);
                if (itemStates[2] == null) {
                }
            } else if (arcadeKeys[i].compareTo("ClipsPerKill1") == 0) {
                clipsPerKill[0] = DataFile.getShorts(arcadeValues, i);
                if (clipsPerKill[0] == null) {
                }
            } else if (arcadeKeys[i].compareTo("ClipsPerKill2") == 0) {
                clipsPerKill[1] = DataFile.getShorts(arcadeValues, i);
                if (clipsPerKill[1] == null) {
                }
            } else if (arcadeKeys[i].compareTo("ClipsPerKill3") == 0) {
                clipsPerKill[2] = DataFile.getShorts(arcadeValues, i);
                if (clipsPerKill[2] == null) {
                }
            } else if (arcadeKeys[i].compareTo("DontKillType1") == 0) {
                dontKillTypes[0] = DataFile.getBytes(arcadeValues, i);
                if (dontKillTypes[0] == null) {
                }
            } else if (arcadeKeys[i].compareTo("DontKillType2") == 0) {
                dontKillTypes[1] = DataFile.getBytes(arcadeValues, i);
                if (dontKillTypes[1] == null) {
                }
            } else if (arcadeKeys[i].compareTo("DontKillType3") == 0) {
                dontKillTypes[2] = DataFile.getBytes(arcadeValues, i);
                if (dontKillTypes[2] == null) {
                }
            } else if (arcadeKeys[i].compareTo("PenaltyPoints1") == 0) {
                penaltyPoints[0] = DataFile.getShorts(arcadeValues, i);
                if (penaltyPoints[0] == null) {
                }
            } else if (arcadeKeys[i].compareTo("PenaltyPoints2") == 0) {
                penaltyPoints[1] = DataFile.getShorts(arcadeValues, i);
                if (penaltyPoints[1] == null) {
                }
            } else if (arcadeKeys[i].compareTo("PenaltyPoints3") == 0) {
                penaltyPoints[2] = DataFile.getShorts(arcadeValues, i);
            }
        }
        // The value rows are already held by the static fields, so the Vector is emptied once the
        // keys are processed.
        arcadeValues.removeAllElements();
        Vector popValues = new Vector();
        // The population file works the same way. Type, Chance and Min run from 1 to 5 into
        // indices 0 to 4. Each row is later indexed by population entry, as in
        // populationMins[row][index] in rollSpawnCounts.
        String[] popKeys = DataFile.readKeys("/arcadepopulation.bin", popValues);
        for (int i = 0; i < popKeys.length; i++) {
            if (popKeys[i].compareTo("Total") == 0) {
                musicOffsets = DataFile.getShorts(popValues, i);
                if (musicOffsets == null) {
                }
            } else if (popKeys[i].compareTo("Type1") == 0) {
                populationTypes[0] = DataFile.getBytes(popValues, i);
                if (populationTypes[0] == null) {
                }
            } else if (popKeys[i].compareTo("Type2") == 0) {
                populationTypes[1] = DataFile.getBytes(popValues, i);
                if (populationTypes[1] == null) {
                }
            } else if (popKeys[i].compareTo("Type3") == 0) {
                populationTypes[2] = DataFile.getBytes(popValues, i);
                if (populationTypes[2] == null) {
                }
            } else if (popKeys[i].compareTo("Type4") == 0) {
                populationTypes[3] = DataFile.getBytes(popValues, i);
                if (populationTypes[3] == null) {
                }
            } else if (popKeys[i].compareTo("Type5") == 0) {
                populationTypes[4] = DataFile.getBytes(popValues, i);
                if (populationTypes[4] == null) {
                }
            } else if (popKeys[i].compareTo("Chance1") == 0) {
                populationChances[0] = DataFile.getShorts(popValues, i);
                if (populationChances[0] == null) {
                }
            } else if (popKeys[i].compareTo("Chance2") == 0) {
                populationChances[1] = DataFile.getShorts(popValues, i);
                if (populationChances[1] == null) {
                }
            } else if (popKeys[i].compareTo("Chance3") == 0) {
                populationChances[2] = DataFile.getShorts(popValues, i);
                if (populationChances[2] == null) {
                }
            } else if (popKeys[i].compareTo("Chance4") == 0) {
                populationChances[3] = DataFile.getShorts(popValues, i);
                if (populationChances[3] == null) {
                }
            } else if (popKeys[i].compareTo("Chance5") == 0) {
                populationChances[4] = DataFile.getShorts(popValues, i);
                if (populationChances[4] == null) {
                }
            } else if (popKeys[i].compareTo("Min1") == 0) {
                populationMins[0] = DataFile.getShorts(popValues, i);
                if (populationMins[0] == null) {
                }
            } else if (popKeys[i].compareTo("Min2") == 0) {
                populationMins[1] = DataFile.getShorts(popValues, i);
                if (populationMins[1] == null) {
                }
            } else if (popKeys[i].compareTo("Min3") == 0) {
                populationMins[2] = DataFile.getShorts(popValues, i);
                if (populationMins[2] == null) {
                }
            } else if (popKeys[i].compareTo("Min4") == 0) {
                populationMins[3] = DataFile.getShorts(popValues, i);
                if (populationMins[3] == null) {
                }
            } else if (popKeys[i].compareTo("Min5") == 0) {
                populationMins[4] = DataFile.getShorts(popValues, i);
            }
        }
        popValues.removeAllElements();
    }


    // Resets the round timer and state flags.
    public final void resetRound() {
        // Unlike startRound, this keeps the current location, weapon and ammo and only clears the
        // logic, the timers and the game-over flag.
        currentScreen.reset();
        timeLeft = 0;
        gameOver = false;
        elapsedTime = 0;
        // In any mode other than 0, modeChanged makes the next startStage reload the chosen weapon
        // once.
        if (MainMenuScreen.lastMode != 0) {
            modeChanged = true;
        }
        // animalTypeCount is 1 after this reset and 3 after startRound.
        animalTypeCount = 1;
    }


    // Resets the round state and starts a stage at a random arcade location.
    public final void startRound() {
        // currentIndex selects the row of levelLocations from the arcade file that startStage
        // receives.
        currentIndex = GameLogic.random(0, 5);
        currentScreen.reset();
        timeLeft = 0;
        gameOver = false;
        bonusTimer = 0;
        elapsedTime = 0;
        modeChanged = false;
        ammo2[0] = 0;
        GameApp.stageCleared = false;
        GameApp.stageFailed = false;
        animalTypeCount = 3;
        // timeLeft was just zeroed, so the round starts with exactly 60000.
        timeLeft += 60000;
        GameApp.activeWeapon = 0;
        GameApp.chosenWeapon = 0;
        // A failing stage start, such as a location index outside levelLocations, is printed and
        // the round setup still continues.
        try {
            startStage(levelLocations[currentIndex]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        highScoreIndex = 0;

        // Every one of the 15 item name slots is blanked, whatever the stage's animal count.
        for (int i = 0; i < 15; i++) {
            itemNames[i] = "";
        }

        // The weapon is set and the logic enters state 4 before the animals are spawned for the
        // stage that startStage loaded.
        reloadWeapon();
        currentScreen.changeState(4);
        spawnSprites();
    }


    // True while the game logic is in state 3.
    public final boolean isPhaseOver() {
        if (currentScreen.state == 3) {
            return true;
        }
        return false;
    }


    // Puts the game logic into state 3.
    public final void setPhaseOver() {
        currentScreen.state = 3;
    }


    // Rolls how many animals of each type spawn for the given population entry.
    public final int[] rollSpawnCounts(int index) {
        // spawnCounts is a shared static array, so it is zeroed on every call.
        for (int j = 0; j < spawnCounts.length; j++) {
            spawnCounts[j] = 0;
        }
        // Each of the five Min rows adds its minimum to one freshly rolled type. Two rows can land
        // on the same type and add up: rows giving type 2 with minimums 3 and 1 leave
        // spawnCounts[2] at 4.
        for (int j = 0; j < 5; j++) {
            // spawn minimums first
            int type = rollEnemyType();
            // In faction mode the rollEnemyType draw is still made, so the random sequence
            // advances, but its result is replaced by a faction type.
            if (GameApp.factionMode) {
                type = rollFaction();
            }
            if (type != 10) {
                short value = populationMins[j][index];
                spawnCounts[type] += value;
            }
        }
        // This loop runs once, so at most one extra animal is added.
        for (int j = 0; j < 1; j++) {
            // roll spawn chances
            int chance = GameLogic.random(1, 100);
            for (int k = 0; k < 5; k++) {
                short value = populationChances[k][index];
                int type = rollEnemyType();
                if (GameApp.factionMode) {
                    type = rollFaction();
                }
                if (type != 10 && chance <= value) {
                    spawnCounts[type]++;
                    break;
                }
            }
        }
        // The caller gets the shared array itself, so the next call overwrites the counts it
        // holds.
        return spawnCounts;
    }


    // Rolls one of the animal types 5, 7 or 8.
    public final int rollFaction() {
        int choice;
        // A draw of 0 gives type 5, 1 gives type 7, and any other value gives type 8.
        if ((choice = GameLogic.random(0, 3)) == 0) {
            return 5;
        }
        if (choice == 1) {
            return 7;
        }
        return 8;
    }


    // Picks a random animal type.
    public final int rollEnemyType() {
        int choice;
        // The draw maps to types 0, 1, 2, 5, 4, 6, 9, 3 and 7, and the default case gives 9. Type
        // 9 can come from two outcomes, and type 8 only comes from rollFaction.
        switch (choice = GameLogic.random(0, 10)) {
        case 0:
            return 0;
        case 1:
            return 1;
        case 2:
            return 2;
        case 3:
            return 5;
        case 4:
            return 4;
        case 5:
            return 6;
        case 6:
            return 9;
        case 7:
            return 3;
        case 8:
            return 7;
        default:
            return 9;
        }
    }


    // Loads the sprite sets of type 0, which types 9 and 6 share.
    private void loadDefaultImages() {
        for (int i = 0; i < 3; i++) {
            // Each type 0 variant is loaded only once. Type 9 gets the same SpriteSet objects by
            // reference, not copies.
            if (tileImages[0][i] == null && animalTable[0][i] != null) {
                tileImages[0][i] = new SpriteSet("/" + animalTable[0][i] + ".is", true);
                tileImages[9][i] = tileImages[0][i];
            }
        }
        // Type 6 variant 0 reuses type 0 variant 1. It is null if that variant has no table entry.
        tileImages[6][0] = tileImages[0][1];
    }


    // Loads the missing sprite sets of one animal type.
    private void loadTypeImages(int type) {
        // Types 0, 9 and 6 draw their sets from type 0, so they all go through loadDefaultImages.
        if (type == 0 || type == 9 || type == 6) {
            loadDefaultImages();
        } else {
            for (int j = 0; j < 3; j++) {
                if (animalTable[type][j] != null) {
                    // A set that is already loaded is kept, so calling this for every animal loads
                    // each file at most once.
                    if (tileImages[type][j] == null) {
                        tileImages[type][j] = new SpriteSet("/" + animalTable[type][j] + ".is", true);
                    }
                } else {
                    // A variant without a table name is cleared, so a later lookup gives null
                    // rather than an old set.
                    tileImages[type][j] = null;
                }
            }
        }
    }


    // Picks the first variant whose threshold the second stat does not exceed.
    public static final int pickBand(int[] weights) {
        // Only the second stat is checked, against thresholds in slot order. With thresholds 10,
        // 20 and 30, a stat of 15 gives variant 1 and a stat of 10 gives variant 0.
        for (int i = 0; i < 3; i++) {
            if (weights[1] <= animalThresholds[i]) {
                return i;
            }
        }
        // A stat above all three thresholds falls back to variant 0, not variant 2.
        return 0;
    }


    // First variant that a type has, or -1.
    public static final int firstVariant(int type) {
        for (int j = 0; j < 3; j++) {
            if (animalTable[type][j] != null) {
                return j;
            }
        }
        return -1;
    }


    // Last variant that a type has, or -1.
    public static final int lastVariant(int type) {
        for (int j = 2; j >= 0; j--) {
            if (animalTable[type][j] != null) {
                return j;
            }
        }
        return -1;
    }


    // Finds an already created sprite of the given type.
    final ClipItem findSpriteByType(int type) {
        // The scan stops at animalCount and skips empty slots. While spawnSprites fills the array
        // in order, it therefore finds only earlier sprites of the current stage.
        for (int j = 0; j < currentScreen.animalCount; j++) {
            if (this.sprites[j] != null && currentScreen.animalTypes[j] == type) {
                return this.sprites[j];
            }
        }
        return null;
    }


    // Shows the stage message, loads the stage and resets the aim and the camera.
    public final void startStage(int stage) {
        // Mode 0 also clears the high score list before showing its fixed opening text.
        if (MainMenuScreen.lastMode == 0) {
            highScoreCount = 0;
            for (int j = 0; j < highScores.length; j++) {
                highScores[j] = 0;
            }
            GameApp.messagePending = true;
            String text;
            showMessage(text = "" + TextTable.get(155) + "", false);
        } else {
            // On day 0 the text depends on the chosen weapon. A weapon other than 0, 1 or 2 shows
            // an empty message.
            if (GameApp.currentDay == 0) {
                GameApp.messagePending = true;
                String text = "";
                if (GameApp.chosenWeapon == 0) {
                    text = "" + TextTable.get(297) + "";
                } else if (GameApp.chosenWeapon == 1) {
                    text = "" + TextTable.get(298) + "";
                } else if (GameApp.chosenWeapon == 2) {
                    text = "" + TextTable.get(299) + "";
                }
                showMessage(text, false);
            } else {
                showMessage(GameSequence.getDayDescription(), false);
            }
        }
        highScoreIndex = 0;
        clearLabels();
        updateLabels();
        // The stage must load before the logic's begin call starts it.
        loadStage(stage);
        currentScreen.begin();
        // Outside mode 0 the weapon is reloaded only after a resetRound set modeChanged, and the
        // flag is then cleared. Mode 0 reloads on every stage.
        if (MainMenuScreen.lastMode != 0) {
            if (modeChanged) {
                reloadWeapon();
                modeChanged = false;
            }
        } else {
            reloadWeapon();
        }
        // Aim and camera values are 16.16 fixed point, so 32768 is 0.5, the centre of a 0 to 1
        // range.
        aimPos[0] = 32768;
        aimPos[1] = 32768;
        // aimVelocity is the same array as aimVel, so both writes zero aimVel.
        int[] aimVelocity = aimVel;
        aimVel[1] = 0;
        aimVelocity[0] = 0;
        idleTimer = 0;
        panVolume = 32768;
        gridOrigin = 32768;
        // The previous aim matches the current one, so the aim starts with no offset between them.
        aimPrev[0] = aimPos[0];
        aimPrev[1] = aimPos[1];
        // This must follow the gridOrigin reset, because setCameraPreset derives the camera x from
        // gridOrigin.
        setCameraPreset(0);
    }


    // Sets up the animal population and creates a sprite for each animal.
    public final void spawnSprites() {
        // Mode 1 takes the population for the current day from the upgrade data, and mode 0 rolls
        // population entry 0. Any other mode fills the population with type 9.
        if (MainMenuScreen.lastMode == 1) {
            int[] weights = MainMenuScreen.instance.upgradeData.getPopulation(GameApp.currentDay);
            currentScreen.setPopulation(weights);
        } else if (MainMenuScreen.lastMode == 0) {
            int[] weights = rollSpawnCounts(0);
            currentScreen.setPopulation(weights);
        } else {
            currentScreen.fillPopulation(9);
        }
        // A fresh array per stage, so findSpriteByType never returns a sprite from an earlier
        // stage.
        this.sprites = new ClipItem[currentScreen.animalCount];
        for (int i = 0; i < currentScreen.animalCount; i++) {
            int type = currentScreen.animalTypes[i];
            // The lookup happens before sprites[i] is created, so it can only find an earlier
            // animal of the same type.
            ClipItem previous = findSpriteByType(type);
            this.sprites[i] = new ClipItem();
            int variant = pickBand(currentScreen.animalStats[i]);
            // Loading runs before tileImages is read, so the chosen variant's set is present if
            // its table entry exists.
            loadTypeImages(type);
            // The first sprite of a type is built from its name. Later ones copy the first and
            // then swap in the sprite set of their own variant.
            if (previous == null) {
                this.sprites[i].init(animalNames[type], tileImages[type][variant]);
            } else {
                this.sprites[i].copyFrom(previous);
                this.sprites[i].setSprites(tileImages[type][variant]);
            }
            currentScreen.attachSprite(type, this.sprites[i]);
            this.sprites[i].setWeight(animalWeights[type][variant]);
            currentScreen.setAnimalState(i, 0, 32767);
            // Runs once per animal index, so animalCount must stay within the 15 slots.
            slotIds[i] = 65536;
            positions[i] = 0;
        }
        // Called after every sprite is attached, so finishing sees the whole population.
        currentScreen.finishSetup();
    }


    // Switches a sprite to the variant that its animal's stats pick.
    public final void refreshSprite(int index) {
        // spawnSprites has already loaded every variant that the type's table lists, so a variant
        // change after a stat change needs no loading.
        int type = currentScreen.animalTypes[index];
        int variant = pickBand(currentScreen.animalStats[index]);
        sprites[index].setSprites(tileImages[type][variant]);
        sprites[index].setWeight(animalWeights[type][variant]);
    }


    // Makes the chosen weapon the active one.
    public final void reloadWeapon() {
        // The chosen weapon becomes active first, because selectWeapon picks its images by
        // GameApp.activeWeapon.
        GameApp.activeWeapon = GameApp.chosenWeapon;
        selectWeapon(GameApp.activeWeapon);
    }


    // Switches the weapon and its images and clears the aim state.
    public final void selectWeapon(int weapon) {
        currentScreen.setWeapon(weapon);
        // Ammo is refilled only in mode 0, so other modes keep their ammo across weapon changes.
        if (MainMenuScreen.lastMode == 0) {
            currentScreen.refillAmmo(weapon);
        }
        // The images follow GameApp.activeWeapon, not the weapon argument, so the two match only
        // when activeWeapon was set first.
        arrowImage = gameSprites.getSprite(GameLogic.weaponIconNames[GameApp.activeWeapon]);
        bowImage = gameSprites.getSprite(GameLogic.crosshairNames[GameApp.activeWeapon]);
        // A weapon without its own crosshair sprite falls back to the rifle crosshair.
        if (bowImage == null) {
            bowImage = gameSprites.getSprite("crosshair-rifle");
        }
        // Crosshair offset, recoil and selection start from zero for the new weapon.
        this.crosshairX = 0;
        this.crosshairY = 0;
        this.recoilX = 0;
        this.recoilY = 0;
        this.selectedIndex = 0;
        this.dirty = false;
    }


    // Loads cameras.bin and scales each camera's value by the fixed-point factor 1.32.
    public final void decodeCameras() {
        // Only the first count entries that loadCameras reports are scaled.
        int count = Camera3D.loadCameras("/cameras.bin", 0, 65536);
        int key = FixedPoint.parse("1.32");
        // Each value is multiplied in 16.16 form and shifted right by 16. A value of 65536, which
        // is 1.0, becomes the key itself, about 1.32 times 65536.
        for (int i = 0; i < count; i++) {
            {
                // 16.16 fixed-point multiply
                Camera3D.cameraFov[i] = (((Camera3D.cameraFov[i]^key)&0x8000000)!=0)?(-(int)((((long)(-Camera3D.cameraFov[i]))*key)>>16)):((int)((((long)Camera3D.cameraFov[i])*key>>16)));

            }
        }
    }


    // Loads one camera pose and makes it the live view for drawing.
    public final void setCameraPreset(int preset) {
        // The preset in use is recorded in cameraPreset.
        GameScreen.cameraPreset = preset;
        int zero = 0;
        // scale is 20.0 in 16.16 form. Doubled, it is 40.0.
        int scale = 1310720;

        // The pose's row 3 gives the eye position.
        animalX[0] = Camera3D.cameraPoses[preset][3][0];
        animalX[1] = Camera3D.cameraPoses[preset][3][1];
        animalX[2] = Camera3D.cameraPoses[preset][3][2];
        // The eye x comes from gridOrigin instead of the pose: gridOrigin times 40.0, minus 20.0.
        // At gridOrigin 0.5 (32768) this is 32768 * 40 - 1310720 = 0, so a 0 to 1 origin spans x
        // from -20.0 to +20.0.
        animalX[0] = (((gridOrigin ^ scale<<1)&0x8000000)!=0)?(-(int)((((long)(-gridOrigin))*(scale<<1))>>16)):((int)((((long)gridOrigin)*(scale<<1)>>16))) - scale;
        animalDir[0] = animalX[0];
        animalDir[1] = animalX[1];
        animalDir[2] = animalX[2];
        int start = 0;
        animalDir[0] = animalX[0];
        // The target equals the eye except for y, which is fixed at 80.0 (5242880 in 16.16), so
        // the two points differ only along y.
        animalDir[1] = 5242880;
        // The view matrix is built from the eye, the target and the pose's row 1.
        Camera3D.lookAt(cameraMatrixA, animalX, animalDir, Camera3D.cameraPoses[preset][1]);

        // The projection uses this preset's near, far and scaled cameraFov values, together with
        // viewScale.
        Camera3D.perspective(cameraMatrixB, Camera3D.cameraNear[preset], Camera3D.cameraFar[preset],
                Camera3D.cameraFov[preset], viewScale);
        // Merges the view and projection matrices with the pose's row 3.
        Camera3D.combine(cameraMatrixA, cameraMatrixB, Camera3D.cameraPoses[preset][3]);
        // The pose's row 2 goes into animalY, and row 0 goes into animalSpeed after the viewport
        // is set.
        VectorMath.copy(animalY, Camera3D.cameraPoses[preset][2]);

        // The viewport always covers the full screen.
        Camera3D.setViewport(0, 0, screenWidth, screenHeight);

        VectorMath.copy(animalSpeed, Camera3D.cameraPoses[preset][0]);
    }

    /**
     * Shared scale passed to every perspective setup.
     */
    public static final int viewScale;
    private static int cameraPreset = 0;

    /**
     * Static scratch vectors that setCameraPreset overwrites on each call; they keep the last
     * preset's values.
     */
    private static int[] animalY = new int[3];
    private static int[] animalSpeed = new int[3];
    private static int[] animalX = new int[3];
    private static int[] animalDir = new int[3];

    public static int bonusTimer = 0;
    public static int hitIndex = 0;
    public static int playfieldHeight = 0;
    static int tickCount = 0, frameCount = 0;
    int phaseTimer = 0;
    /**
     * Aim position and velocity in 16.16 form. startStage resets the position to 0.5 on both axes
     * and the velocity to zero.
     */
    private static int[] aimPos = new int[2], aimVel = new int[2];
    private static int idleTimer;
    private static int[] aimPrev = new int[2];
    /**
     * gridOrigin sets the camera's eye x in setCameraPreset, and startStage resets it to 0.5.
     */
    private static int gridOrigin;
    private static int panVolume;

    static int labelIndex = 0;

    // Crate sprite size.
    private int bonusW = 32;
    private int bonusH = 32;
    /**
     * startRound zeroes slot 0, so the array must exist before a round starts.
     */
    public static short[] ammo2;

    public static TextPanel bottomLayout;

    public static Sprite dialogIcon;

    public static Sprite headerSprite;

    public static Sprite arrowImage2;

}
