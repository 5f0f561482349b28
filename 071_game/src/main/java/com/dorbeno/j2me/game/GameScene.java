/*
 * Runs the in-game screen of a two-player bat-and-ball match. The constructor loads sprite
 * bundles, camera data and panel sizes. Each frame, updateState reads keys, steers both players
 * and advances the shared GameLogic state machine, and renderScene projects the players, ball,
 * shadow and HUD through a fixed-point camera. Nearly all state is static and is shared between
 * the per-frame code and the callbacks that GameLogic and the app use (onStateChanged,
 * applyPlayerState, resetPlayerState, onPhaseReset, recordShot), so building another instance
 * replaces the shared resources. A match is counted in setsWon and ends on confirmation once
 * either side has two sets; saveState and loadState store it in a record store with the same field
 * order.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.audio.Music;
import com.dorbeno.j2me.lib.gfx.Camera;
import com.dorbeno.j2me.lib.gfx.Colors;
import com.dorbeno.j2me.lib.gfx.Rect;
import com.dorbeno.j2me.lib.gfx.Scene;
import com.dorbeno.j2me.lib.gfx.Sprite;
import com.dorbeno.j2me.lib.gfx.SpriteBundle;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedPoint;
import com.dorbeno.j2me.lib.text.Strings;
import com.dorbeno.j2me.lib.ui.Font;
import com.dorbeno.j2me.lib.ui.draw.Painter;
import com.dorbeno.j2me.lib.ui.draw.TextLabel;
import com.dorbeno.j2me.lib.ui.menu.MenuItem;
import com.dorbeno.j2me.lib.ui.menu.MenuListener;
import com.dorbeno.j2me.lib.ui.widget.Menu;
import com.dorbeno.j2me.lib.ui.widget.TextPanel;
import com.dorbeno.j2me.lib.ui.widget.Theme;
import com.dorbeno.j2me.lib.ui.widget.Widget;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The all-in-one game scene managing the game states, player controls, camera modes and
 * drawing. It also owns the in-game menu.
 */
public final class GameScene extends Scene implements MenuListener {
    /**
     * Level background, panned sideways with player 0's offset in renderScene; null until
     * loadResources loads it and after releaseResources drops it, in which case a flat colour is
     * drawn instead.
     */
    private static Image backgroundImage;
    /** Full screen image drawn when the second camera mode is active */
    private static Image cutsceneImage;
    /** White ball sprite */
    private static Sprite ballWhiteSprite;
    /** Fire ball sprite */
    private static Sprite ballFireSprite;
    /** Ball shadow sprite */
    private static Sprite ballShadowSprite;
    /** Left spin arrow sprite */
    private static Sprite spinLeftSprite;
    /** Right spin arrow sprite */
    private static Sprite spinRightSprite;
    /** On aim arrow sprite */
    private static Sprite aimOnSprite;
    /** Off aim arrow sprite */
    private static Sprite aimOffSprite;
    /** Spin bar sprite */
    private static Sprite spinBarSprite;
    /** Power bar sprite */
    private static Sprite powerBarSprite;
    /** Game resources bundle */
    private static SpriteBundle gameBundle;
    /** Balls bundle */
    private static SpriteBundle ballsBundle;
    /** Fire balls bundle */
    private static SpriteBundle fireballsBundle;
    /** Shadows bundle */
    private static SpriteBundle shadowsBundle;
    /** Game text bundle */
    private static SpriteBundle gameTextBundle;
    /** Bat bundle */
    private static SpriteBundle batsBundle;
    /** Bat bundle sprite */
    private static Sprite batSprite;
    /** Volley star bundle */
    private static SpriteBundle volleyBundle;
    /** Volley star sprite, drawn behind the best score */
    private static Sprite volleyStarSprite;
    /**
     * Loaded from its own image file in loadResources rather than from a bundle; drawHud falls
     * back to drawing the word SMASH when it is null or has no first image.
     */
    private static Sprite smashSprite;
    /** In game text font */
    private static Font gameTextFont;
    /** score panel */
    private static TextPanel scorePanel;
    /** panel showing the level name in challenge game mode */
    private static TextPanel turnPanel;
    /** turn panel font */
    private static Font turnFont;
    /** the in-game menu */
    public static Menu menu = new Menu();
    /** the first menu entry, drawn with the title font */
    private static MenuItem menuItemContinue = new MenuItem(false);
    /** menu item that closes the menu and resumes the game */
    private static MenuItem menuItemReplay = new MenuItem(true);
    /** sound menu item */
    private static MenuItem menuItemSound = new MenuItem(true);
    /** exit game menu item */
    private static MenuItem menuItemExit = new MenuItem(true);
    /** cheat: force win the game */
    private static MenuItem menuItemForceWin = new MenuItem(true);
    /** cheat: unlock all levels */
    private static MenuItem menuItemUnlockAll = new MenuItem(true);
    /** flag to enable force win state */
    public static boolean forceWin = false;
    /** flag to enable unlock all levels state */
    public static boolean unlockAll = false;
    /** pixels between turn panel and its content */
    private static int panelPadding;
    /** margin between panels */
    private static int panelMargin;
    /** turn panel height */
    private static int turnPanelHeight;
    /** maximum width of a level name label */
    private static int maxLabelWidth;
    /** delay before an AI player serves */
    private static int replayCountdown = 0;
    /**
     * Screen rectangle of the vertical power bar, sized from frame 0 of the power bar sprite in
     * the constructor; drawHud fills it from the bottom by player 0's charge.
     */
    private static Rect powerBarRect = new Rect(0, 0, 0, 0);
    /**
     * Screen rectangle of the horizontal spin bar; drawHud fills it left or right of its middle
     * according to player 0's swing.
     */
    private static Rect spinBarRect = new Rect(0, 0, 0, 0);
    /**
     * Court corners in world coordinates. They are projected into boundaryTransformed when
     * camera mode 0 is set, to find out if the ball is inside the court or not.
     */
    private static final int[][] cornerVectors = {
        {
            FixedPoint.parse("-7.65"), FixedPoint.parse("13.7"), FixedPoint.parse("7.59")
        },
        {
            FixedPoint.parse("7.65"), FixedPoint.parse("13.7"), FixedPoint.parse("7.59")
        },
        {
            FixedPoint.parse("7.65"), FixedPoint.parse("-13.7"), FixedPoint.parse("7.59")
        },
        {
            FixedPoint.parse("-7.65"), FixedPoint.parse("-13.7"), FixedPoint.parse("7.59")
        }
    };
    /** This is where the cornerVectors are transformed to screen coordinates. */
    private static int[][] boundaryTransformed = new int[4][4];
    /** help vector for rendering players and/or the ball */
    private static int[] scratchVector = new int[4];
    /** the game engine */
    private static GameLogic gameLogic;
    /** the current level */
    public static int levelIndex = -1;
    /** true after a set has been decided, false while a set is played */
    private static boolean waitingForShot = true;
    /** how many sets each player has won; two sets end the match */
    public static int[] setsWon = new int[2];
    /**
     * True while the in-game menu is shown: updateState returns at once, updateMusic picks silence
     * and drawHud swaps the soft-key label for menu header art.
     */
    private static boolean menuOpen = false;
    /** cleared when a set ends, set again when the player confirms the result */
    private static boolean awaitingTurn = true;
    /**
     * Per-player sideways speed in 16.16 fixed point (index 0 is the keyboard or auto-played side,
     * index 1 the computer), added into GameLogic.playerOffsets each frame by updatePlayerMotion.
     */
    private static int[] playerVelocity = new int[2];
    /**
     * Per-player rotation speed integrated into GameLogic.rotations; the sign is reversed for
     * player 1 when applied.
     */
    private static int[] rotationSpeed = new int[2];
    /**
     * Per-player tilt speed integrated into GameLogic.tilts.
     */
    private static int[] tiltSpeed = new int[2];
    /**
     * Per-player swing kept within -1.0 to 1.0 (±65536); scaled by control value [4] into
     * GameLogic.shotAngles and shown in the spin bar.
     */
    public static int[] swingAngle = new int[2];
    /**
     * Per-player charged power in fixed point; the human side is capped at 1.0 and the computer
     * side at GameLogic.maxPower or maxCurvePower, and applyPlayerState turns it into
     * GameLogic.nextShotPower.
     */
    private static int[] powerAccumulator = new int[2];
    /**
     * Per-player chosen shot, 0 for none and 1 to 5 from the key held while charging; type minus
     * one indexes the aim arrow frame and aimOffsetX/Y, and type 1 also speeds up the swing and
     * sets smashPressed.
     */
    private static int[] shotType = {
        0, 0
    };
    /** shot process phase */
    private static int shotPhase = 0;
    /** flag to check if player must release the keys before taking the next step */
    private static boolean shotLocked = false;
    /** set when the player is moving away from the ball target */
    private static boolean bounced = false;
    /**
     * Built by Camera.lookAt and then combined with the projection matrix in setCameraMode; both
     * matrices are rebuilt only when the camera mode changes.
     */
    private static int[][] cameraMatrix = new int[4][4];
    private static int[][] projectionMatrix = new int[4][4];
    /**
     * Projection parameters passed to Camera.perspective, parsed once as fixed point.
     */
    private static int cameraDistance = FixedPoint.parse("8.5");
    private static int focalLength = FixedPoint.parse("400.0");
    /** projection scale for each camera mode */
    private static int[] cameraScale = {
        FixedPoint.parse("0.75"), FixedPoint.parse("0.75")
    };
    /**
     * current camera mode:
     *
     * <ul>
     *   <li>0: game play camera.
     *   <li>1: cutscene camera.
     * </ul>
     */
    private static int cameraMode = -1;
    /** copy of a vector of the current camera */
    private static int[] viewPoint = new int[3];
    /** copy of a vector of the current camera */
    private static int[] viewTranslate = new int[3];
    /** used for showing start and end of the game messages */
    private static TextPanel messagePanel = new TextPanel();
    /** set when the smash key is held during a shot */
    static boolean smashPressed = false;
    /**
     * when set, fire balls are drawn along the ball's recent positions kept in trailX and trailY
     * instead of the ball itself
     */
    static boolean trailMode = false;
    /** current player score in quick game mode */
    static int currentScore = 0;
    /** player best score in quick game mode */
    static int bestScore = 0;
    /** best score blink limit */
    private static int blinkLimit = 0;
    /** best score blink timer */
    private static int blinkCounter = 0;
    /** best score blink frame */
    private static int blinkFrame = 0;
    /** best score blink flag */
    private static boolean blinkOn = true;
    /**
     * Level whose background and cutscene images are currently loaded; loadResources reloads them
     * only when levelIndex differs, and releaseResources resets it to -1 so the next load always
     * reloads.
     */
    private int loadedLevel = -1;
    /** The horizontal offset for rendering arrows relative to player. */
    private static int[] aimOffsetX = {
        0, -24, 24, 0, 0
    };
    /** The vertical offset for rendering arrows relative to player. */
    private static int[] aimOffsetY = {
        0, 0, 0, -24, 24
    };
    /**
     * Per-player animation value that slides toward +56.0 or -56.0 (±3670016) depending on which
     * side of zero the player's offset is; drawPlayer picks bat frames from its sign and size.
     */
    private static int[] verticalVelocity = {
        0, 0
    };
    private static int gravity = 327680;
    /** First bat sprite frame for each camera mode and player. */
    private static int[] animFrameTable = {
        0, 4, 8, 9
    };
    /** ball position fed to the shadow projection */
    private static int[] shadowCoords = new int[3];
    /**
     * Set in the constructor when the shadow sprite is missing or has zero width, so renderScene
     * skips shadow projection entirely.
     */
    private boolean noShadow = false;
    /**
     * Flipped at the end of every court-view renderScene call and not reset between states, so
     * whether the first court frame after a cutscene is drawn depends on its previous value.
     */
    private boolean renderToggle = false;
    /** Recent ball x positions, newest first. */
    private static int[] trailX = {
        0, 0, 0, 0, 0
    };
    /** Recent ball y positions, newest first. */
    private static int[] trailY = {
        0, 0, 0, 0, 0
    };
    /** Recent ball sprite frames, newest first. */
    private static int[] trailFrame = {
        0, 0, 0, 0, 0
    };
    /**
     * Score string shown in the HUD, rebuilt together with its width only when the sum of both
     * scores differs from cachedScore; cachedScore starts at -1 so the first HUD draw always
     * builds it.
     */
    private String scoreText;
    private int cachedScore = -1;
    private int cachedScoreWidth = -1;
    /**
     * These fonts are read from Theme when the scene is constructed, so a later reassignment of
     * the Theme fields does not reach this scene.
     */
    private Font hudFont = Theme.smallFont;
    private Font scoreFont = Theme.scoreFont;
    /** true while a saved game is being restored */
    private static boolean restoring = false;

    /** create the game scene */
    public GameScene() {
        // The engine is a static field shared with the static callbacks below, so a new scene also
        // replaces the engine that every caller sees.
        gameLogic = new GameLogic();
        // load game bundle
        gameBundle = new SpriteBundle("/game.is", false);
        gameBundle.getSprite("replay");
        aimOnSprite = gameBundle.getSprite("aim-on");
        aimOffSprite = gameBundle.getSprite("aim-off");
        spinLeftSprite = gameBundle.getSprite("spin-left");
        spinRightSprite = gameBundle.getSprite("spin-right");
        spinBarSprite = gameBundle.getSprite("spinbar");
        powerBarSprite = gameBundle.getSprite("powerbar");
        gameBundle.getSprite("impact");
        gameBundle.getSprite("dust");
        // setup volley star bundle
        volleyBundle = new SpriteBundle("/volleystar.is", false);
        volleyStarSprite = volleyBundle.getSprite("volleystar");
        // setup bars bounding boxes
        powerBarRect.width = powerBarSprite.getWidth(0);
        powerBarRect.height = powerBarSprite.getHeight(0);
        powerBarRect.x = (short) (powerBarRect.width / 2);
        powerBarRect.y = (short) ((screenHeight / 2) - (powerBarRect.height / 2));
        spinBarRect.width = spinBarSprite.getWidth(0);
        spinBarRect.height = spinBarSprite.getHeight(0);
        // The spin bar is centered horizontally and lifted above the bottom by one and a half of
        // its own heights plus one title-font line; e.g. screen 240x320, bar 120x16 and title font
        // 20 give x 60 and y 320 - 24 - 20 = 276.
        spinBarRect.x = (short) ((screenWidth / 2) - (spinBarRect.width / 2));
        spinBarRect.y = (short) (screenHeight - ((spinBarRect.height * 3) / 2) - Theme.titleFont.height());
        // level intro and outro texts
        gameTextBundle = new SpriteBundle("/gametext.is", true);
        // A bitmap font is built only when the text bundle holds that sprite; otherwise the theme
        // title font is used for showMessage and the end-of-set texts.
        if (gameTextBundle.getSprite("gametext") != null) {
            gameTextFont = new Font(gameTextBundle, "gametext");
            gameTextFont.color = -1;
            gameTextFont.spacing = 8;
        } else {
            gameTextFont = Theme.titleFont;
        }
        // load ball bundle
        ballsBundle = new SpriteBundle("/balls.is", false);
        ballWhiteSprite = ballsBundle.getSprite("ball-white");
        fireballsBundle = new SpriteBundle("/fireballs.is", false);
        ballFireSprite = fireballsBundle.getSprite("ball-fire");
        // load shadow bundle
        shadowsBundle = new SpriteBundle("/shadows.is", false);
        ballShadowSprite = shadowsBundle.getSprite("ball-shadow");
        if (ballShadowSprite == null || ballShadowSprite.getWidth(0) == 0) {
            noShadow = true;
        }
        // load bat sprite
        batsBundle = new SpriteBundle("/bats.is", false);
        batSprite = batsBundle.getSprite("bat");
        // load camera data and scale each camera's focus value
        int cameraNum = Camera.loadCameras("/cameras.bin", 0, 6553);
        int offsetZ = FixedPoint.parse("1.32");
        for (int i = 0; i < cameraNum; i++) {
            Camera.cameraFocus[i] = FixedPoint.mul(Camera.cameraFocus[i], offsetZ);
        }
        // Mode 0 also passes 0 to loadLevelImages, which loads nothing for that value; images come
        // from loadResources.
        setCameraMode(0);
        // read model data; the values are not kept
        String fileName = "/modeldata.bin";
        // Reads the stream as two short arrays followed by two three-column int tables; an
        // IOException part way through is swallowed and the stream is still closed in finally.
        InputStream is = Application.instance.getClass().getResourceAsStream(fileName);
        DataInputStream dis = new DataInputStream(is);
        try {
            readShortArray(dis);
            readShortArray(dis);
            readIntMatrix(dis);
            readIntMatrix(dis);
        } catch (IOException exc) {
        } finally {
            try {
                dis.close();
            } catch (IOException exc) {
            }
        }
        gameLogic.resetPositions();
        // score panel
        scorePanel = new TextPanel();
        scorePanel.alignment = 3;
        scorePanel.lineHeight = Theme.menuFont.height() + 3;
        // Screen-scaled padding; turnPanelHeight below adds it above and below the panel content.
        panelPadding = scaleMargin(30);
        panelMargin = 3;
        maxLabelWidth = 0;
        // All 15 level names are measured so the badge column on the right of the turn panel has
        // one fixed width, whichever opponent is shown.
        for (int j = 0; j < 15; j++) {
            String levelName = LevelData.levelName(j);
            short labelWidth = Theme.menuFont.width(levelName);
            if (labelWidth > maxLabelWidth) {
                maxLabelWidth = labelWidth;
            }
        }
        // turn panel
        turnFont = Theme.smallFont;
        // Panel height fits the level panel sprite, one line of the small font and the padding on
        // both sides (panelPadding << 1).
        turnPanelHeight = LevelData.panelSprite.getHeight(0) + turnFont.height() + (panelPadding << 1);
        turnPanel = new TextPanel();
        turnPanel.alignment = 3;
        turnPanel.lineHeight = turnFont.height() - 2;
        // With a visible panel sprite, room is left on the right for the wider of the longest
        // level name and the sprite plus 3 pixels, using three margins; e.g. screen 240, longest
        // name 70, sprite 50 gives width 240 - 9 - 70 = 161. Without it the panel spans the screen
        // less a margin on each side.
        if (LevelData.panelSprite.getWidth(0) > 0) {
            int turnBadgeWidth = maxLabelWidth > LevelData.panelSprite.getWidth(0) + 3 ? maxLabelWidth
                    : LevelData.panelSprite.getWidth(0) + 3;
            turnPanel.bounds.width = (short) (screenWidth - (panelMargin * 3) - turnBadgeWidth);
        } else {
            turnPanel.bounds.width = (short) (screenWidth - (panelMargin << 1));
        }
        turnPanel.bounds.height = (short) turnPanelHeight;
        // configure menu dimensions
        menu.bounds.width = (short) screenWidth;
        menu.bounds.x = 0;
        menu.bounds.height = 120;
        menu.bounds.y = (short) ((screenHeight - menu.bounds.height) / 2);
        // menu
        setupMenu();
        menu.addItem(menuItemContinue);
        menu.addItem(menuItemReplay);
        menu.addItem(menuItemSound);
        menu.addItem(menuItemExit);
        menu.addItem(menuItemForceWin);
        menu.addItem(menuItemUnlockAll);
        menu.listener = this;
        menu.initialize();
        ready = true;
    }

    /** Draw a text horizontally centered on the screen at vertical position t */
    public static void drawCenteredText(Graphics g, Font f, String text, int t) {
        // Left edge is half the spare width, e.g. a 240-wide screen and 100-wide text give x 70; t
        // is passed straight through as y with the shared textAnchor.
        int x = (screenWidth - f.width(text)) >> 1;
        f.draw(g, text, x, t, textAnchor);
    }

    /** initialize menu item strings to user locale */
    public static void setupMenu() {
        // The sound item reuses the main menu's sound item content object, so both show the same
        // label; the two extra items get fixed English labels, and the final layout re-measures
        // the items after the labels change.
        menuItemContinue.content = new TextLabel(Theme.titleFont, "" + Strings.get(155) + "");
        menuItemReplay.content = new TextLabel(Theme.menuFont, "" + Strings.get(156) + "");
        menuItemSound.content = MainMenu.soundMenuItem.content;
        menuItemExit.content = new TextLabel(Theme.menuFont, "" + Strings.get(157) + "");
        // cheat mode menu items
        menuItemForceWin.content = new TextLabel(Theme.menuFont, "FORCE WIN");
        menuItemUnlockAll.content = new TextLabel(Theme.menuFont, "UNLOCK ALL");
        menu.layout();
    }

    /**
     * Reads a short count n and then n signed bytes, widening each to a short; a negative count
     * makes the array allocation throw NegativeArraySizeException, which the caller sees as an
     * exception outside its IOException catch.
     */
    private static short[] readShortArray(DataInputStream dis) throws IOException {
        short[] d;
        short n = dis.readShort();
        d = new short[n];
        for (int i = 0; i < n; i++) {
            d[i] = (short) dis.readByte();
        }
        return d;
    }

    /**
     * Reads a short count n and then n rows of three big-endian ints each.
     */
    private static int[][] readIntMatrix(DataInputStream dis) throws IOException {
        short n;
        int[][] d;
        n = dis.readShort();
        d = new int[n][3];
        for (int i = 0; i < n; i++) {
            d[i][0] = dis.readInt();
            d[i][1] = dis.readInt();
            d[i][2] = dis.readInt();
        }
        return d;
    }

    /** called when a menu is shown; no action needed */
    public final void onMenuShown(Widget m) {
    }

    /** respond to menu item select callbacks */
    public final void onMenuItemSelected(Widget m, MenuItem item) {
        // Only the in-game menu is handled, but Scene.clearKeys runs for any widget so the key
        // that made the selection is not seen again by updateState or the shot code.
        if (m == menu) {
            // Clearing menuOpen before updateMusicForPhase lets updateMusic choose the phase track
            // again instead of silence; play resumes where updateState stopped because it did
            // nothing while the menu was open.
            if (item == menuItemReplay) {
                menuOpen = false;
                updateMusicForPhase();
            }
            // display exit game alert
            if (item == menuItemExit) {
                // The alert and the app state change happen in the same call; menuOpen is cleared
                // so updateState is not blocked if this scene is shown again.
                GameApp.alert.show("" + Strings.get(62) + "", 23, 24, true);
                GameApp.changeState(1);
                menuOpen = false;
            }
            // cheat options
            if (item == menuItemForceWin) {
                // Sets round state 5 with a zeroed round timer and a 10-4 score, fills
                // messagePanel (painted by drawHud in state 4) and then switches the engine to
                // state 4.
                forceWin = true;
                menuOpen = false;
                gameLogic.roundState = 5;
                gameLogic.roundTimer = 0;
                gameLogic.scores[0] = 10;
                gameLogic.scores[1] = 4;
                showMessage("FORCE WIN", null);
                gameLogic.setState(4);
            }
            if (item == menuItemUnlockAll) {
                // Same as force win but also sets setsWon[0] to 2; unlockAll is later read in
                // updateState's state 5 branch to open every challenge level whose lock value is
                // not 1.
                unlockAll = true;
                menuOpen = false;
                gameLogic.roundState = 5;
                gameLogic.roundTimer = 0;
                setsWon[0] = 2;
                gameLogic.scores[0] = 10;
                gameLogic.scores[1] = 4;
                showMessage("UNLOCK ALL", null);
                gameLogic.setState(4);
            }
            if (item == menuItemSound) {
                // Flips sound, keeps the main menu toggle in step (selected 0 when on, 1 when
                // off), passes the new value to Music.setEnabled and then asks Music to play track
                // 4 on channel 0.
                MainMenu.soundEnabled = !MainMenu.soundEnabled;
                MainMenu.soundToggle.selected = MainMenu.soundEnabled ? 0 : 1;
                Music.setEnabled(MainMenu.soundEnabled);
                Music.play(0, 4, false);
            }
        }
        Scene.clearKeys();
    }

    /** load images */
    public final void loadResources() {

        try {

            try {
                // Level images are reloaded only when levelIndex differs from the level last
                // loaded; an exception there is printed and the bundles below still load.
                if (loadedLevel != levelIndex) {
                    loadedLevel = levelIndex;
                    loadLevelImages(2);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            gameBundle.load();
            ballsBundle.load();
            fireballsBundle.load();
            shadowsBundle.load();
            gameTextBundle.load();
            volleyBundle.load();

            // smashSprite is loaded from its own file on every call and released in
            // releaseResources; an exception at any step in this block skips the loads after it.
            smashSprite = Sprite.load("/smash.png");
            batsBundle.load();
        } catch ( Exception e ) {
            e.printStackTrace();
        }

    }

    /** release images */
    public final void releaseResources() {

        try {
            // Resetting loadedLevel makes the next loadResources reload the level images, whose
            // references are dropped here before Application.freeMemory is called.
            loadedLevel = -1;

            //save memory
            backgroundImage = null;
            cutsceneImage = null;
            Application.freeMemory();

            gameBundle.unload();
            ballsBundle.unload();
            fireballsBundle.unload();
            shadowsBundle.unload();
            gameTextBundle.unload();
            volleyBundle.unload();

            if( smashSprite != null ) {
                smashSprite.release();
            }
            batsBundle.unload();
        } catch ( Exception e ) {
            e.printStackTrace();
        }


    }

    /**
     * Only a flag of 2 loads anything: loadResources passes 2, while setCameraMode passes its mode
     * 0 or 1. The old pair is nulled before the new pair is loaded, and file names come from
     * levelIndex, e.g. level 3 reads /bg_3.png and /cutscene_3.png.
     */
    private static void loadLevelImages(int loadedflag) {
        // load the level's background and cutscene images

        if (loadedflag == 2) {
            backgroundImage = null;
            cutsceneImage = null;

            backgroundImage = SpriteBundle.loadImage("/bg_" + levelIndex + ".png");
            cutsceneImage = SpriteBundle.loadImage("/cutscene_" + levelIndex + ".png");
        }
    }

    /**
     * set the level and initialize the number of sets each player won to zero. Also
     * clear the "waitingForShot" flag
     *
     * @param level index of the level to load
     */
    public static void startLevel(int level) {
        // setsWon is zeroed before gameLogic.startMatch so any state callback it triggers sees a
        // fresh match; menuOpen is cleared so a menu left open earlier cannot stop updateState.
        GameScene.levelIndex = level;
        setsWon[0] = 0;
        setsWon[1] = 0;
        waitingForShot = false;
        menuOpen = false;
        gameLogic.startMatch();
        Application.freeMemory();
    }

    /** update the music for the current game state */
    public static void updateMusicForPhase() {
        updateMusic(gameLogic.state);
    }

    /** select and play the music track for the given state */
    private static void updateMusic(int phase) {
        // While loadState is restoring a save, music is left untouched.
        if (restoring) {
            return;
        }
        // Track choice: -1 (stop) when sound is off or the menu is open; in state 5 track 1 if
        // player 0 won and 3 otherwise; in any other state the level track 5 + levelIndex, e.g.
        // level 2 plays track 7.
        int track;
        if (!MainMenu.soundEnabled) {
            track = -1;
        } else if (menuOpen) {
            track = -1;
        } else {
            track = 5 + levelIndex;
            if (phase == 5) {

                int winner = gameLogic.winner;
                track = winner == 0 ? 1 : 3;
            }
        }
        // A track already playing is not restarted; tracks 1 and 3 get false as the last argument
        // and every level track true.
        if (track != -1) {
            if (Music.currentTrack != track) {
                Music.play(0, track, track != 1 && track != 3);
            }
        } else {
            Music.stop(0);
        }
    }

    /** check if a set is being played in a started level */
    public static boolean isInGame() {
        // True from startLevel (or the start of a later set) until recordShot, provided a level
        // index has been set.
        return !waitingForShot && levelIndex != -1;
    }

    /** check if a set has ended and its result was confirmed */
    public static boolean isReadyForShot() {
        // awaitingTurn is cleared by recordShot and set again when the confirm key is pressed in
        // state 5, so this is true only after that confirmation while no set is running.
        return awaitingTurn && waitingForShot;
    }

    /** count a set for the winner and end the set */
    public static void recordShot() {
        // gameLogic.winner must be 0 or 1 because it indexes setsWon; setting waitingForShot makes
        // the next confirm in state 4 go to state 5 instead of starting another round.
        setsWon[gameLogic.winner]++;
        awaitingTurn = false;
        waitingForShot = true;
    }

    /** get level name by index */
    private static String getLevelName(int i) {
        // Level names use string ids 96 + 4 * i, e.g. level 2 reads id 104; any index outside 0 to
        // 14 gives an empty string.
        switch (i) {
            case 0:
                return "" + Strings.get(96) + "";
            case 1:
                return "" + Strings.get(100) + "";
            case 2:
                return "" + Strings.get(104) + "";
            case 3:
                return "" + Strings.get(108) + "";
            case 4:
                return "" + Strings.get(112) + "";
            case 5:
                return "" + Strings.get(116) + "";
            case 6:
                return "" + Strings.get(120) + "";
            case 7:
                return "" + Strings.get(124) + "";
            case 8:
                return "" + Strings.get(128) + "";
            case 9:
                return "" + Strings.get(132) + "";
            case 10:
                return "" + Strings.get(136) + "";
            case 11:
                return "" + Strings.get(140) + "";
            case 12:
                return "" + Strings.get(144) + "";
            case 13:
                return "" + Strings.get(148) + "";
            case 14:
                return "" + Strings.get(152) + "";
            default:
                return "";
        }
    }

    /** respond to game state changes */
    public static void onStateChanged(int phase) {
        // Bit 0x10 is the key tested with isKeyPressed(16) in updateState; clearing it on every
        // transition keeps one press from also confirming the next state.
        Scene.keyState &= ~0x10;
        switch (phase) {

            case 0:
                updateMusic(phase);
                // In challenge mode (gameMode 1) before either side has won a set, the turn panel
                // is refilled with the opponent level name from characters[1], and its height
                // grows to fit the text but never goes below turnPanelHeight.
                if (MainMenu.gameMode == 1 && setsWon[0] + setsWon[1] == 0) {

                    turnPanel.clear();
                    turnPanel.addText(turnFont, getLevelName(GameLogic.characters[1]));
                    turnPanel.layout();
                    turnPanel.bounds.height = (short) (turnPanelHeight > turnPanel.contentBounds.height ? turnPanelHeight : turnPanel.contentBounds.height);
                }
                break;
            case 1:
                updateMusic(phase);

                // Delay of 2.0 in 16.16 fixed point before an AI server may serve; updateState
                // subtracts the frame time from it in state 1.
                replayCountdown = 2 << 16;

                // Every per-shot value and speed is zeroed together with the engine's round and
                // position reset, so no charge, swing or motion carries into the new serve.
                shotPhase = 0;
                shotType[0] = 0;
                shotType[1] = 0;
                swingAngle[0] = 0;
                swingAngle[1] = 0;
                powerAccumulator[0] = 0;
                powerAccumulator[1] = 0;

                gameLogic.resetRound();
                gameLogic.resetPositions();
                // reset player speeds
                playerVelocity[0] = 0;
                rotationSpeed[0] = 0;
                tiltSpeed[0] = 0;
                playerVelocity[1] = 0;
                rotationSpeed[1] = 0;
                tiltSpeed[1] = 0;
                bounced = false;
                shotLocked = false;

                // random start position for an AI server
                if (GameLogic.isAi(gameLogic.servingPlayer)) {
                    // For an AI server the home x becomes a random whole number from -10 to 10
                    // shifted into fixed point; the sign test and the value use separate random
                    // draws, and -(-r << 16) equals r << 16 for negative r, so either branch
                    // yields a drawn value times 65536.
                    GameLogic.homePositions[gameLogic.servingPlayer][0] = GameLogic.random(-10, 10) < 0
                            ? -(-GameLogic.random(-10, 10) << 16)
                            : GameLogic.random(-10, 10) << 16;
                }

                break;
            case 2:
                break;

            case 4:
                // The best score keeps the larger of current and best; the fire trail and smash
                // banner flags are cleared before GameApp is told the round has finished.
                if (currentScore > bestScore) {
                    bestScore = currentScore;
                }
                trailMode = false;
                smashPressed = false;
                GameApp.onRoundFinished();
                break;
            case 5:
                updateMusic(phase);
                // If the turn panel is empty and neither side has two sets, it gets the opponent
                // level name; after player 0 reaches two sets it shows string 98 + 4 * i, and
                // after player 1 does, 97 + 4 * i, where i is characters[1]. A non-empty panel
                // with no side at two sets is left as it is.
                if (turnPanel.items.isEmpty() && setsWon[0] <= 1 && setsWon[1] <= 1) {
                    // change score panel texts
                    turnPanel.clear();
                    turnPanel.addText(turnFont, getLevelName(GameLogic.characters[1]));
                    turnPanel.layout();
                    turnPanel.bounds.height = (short) (turnPanelHeight > turnPanel.contentBounds.height ? turnPanelHeight : turnPanel.contentBounds.height);
                } else if (setsWon[0] == 2) {
                    turnPanel.clear();
                    String text;
                    switch (GameLogic.characters[1]) {
                        case 0:
                            text = "" + Strings.get(98) + "";
                            break;
                        case 1:
                            text = "" + Strings.get(102) + "";
                            break;
                        case 2:
                            text = "" + Strings.get(106) + "";
                            break;
                        case 3:
                            text = "" + Strings.get(110) + "";
                            break;
                        case 4:
                            text = "" + Strings.get(114) + "";
                            break;
                        case 5:
                            text = "" + Strings.get(118) + "";
                            break;
                        case 6:
                            text = "" + Strings.get(122) + "";
                            break;
                        case 7:
                            text = "" + Strings.get(126) + "";
                            break;
                        case 8:
                            text = "" + Strings.get(130) + "";
                            break;
                        case 9:
                            text = "" + Strings.get(134) + "";
                            break;
                        case 10:
                            text = "" + Strings.get(138) + "";
                            break;
                        case 11:
                            text = "" + Strings.get(142) + "";
                            break;
                        case 12:
                            text = "" + Strings.get(146) + "";
                            break;
                        case 13:
                            text = "" + Strings.get(150) + "";
                            break;
                        case 14:
                            text = "" + Strings.get(154) + "";
                            break;
                        default:
                            text = "";
                            break;
                    }
                    turnPanel.addText(turnFont, text);
                    turnPanel.layout();
                    turnPanel.bounds.height = (short) (turnPanelHeight > turnPanel.contentBounds.height ? turnPanelHeight : turnPanel.contentBounds.height);

                } else if (setsWon[1] == 2) {
                    turnPanel.clear();
                    String text;
                    switch (GameLogic.characters[1]) {
                        case 0:
                            text = "" + Strings.get(97) + "";
                            break;
                        case 1:
                            text = "" + Strings.get(101) + "";
                            break;
                        case 2:
                            text = "" + Strings.get(105) + "";
                            break;
                        case 3:
                            text = "" + Strings.get(109) + "";
                            break;
                        case 4:
                            text = "" + Strings.get(113) + "";
                            break;
                        case 5:
                            text = "" + Strings.get(117) + "";
                            break;
                        case 6:
                            text = "" + Strings.get(121) + "";
                            break;
                        case 7:
                            text = "" + Strings.get(125) + "";
                            break;
                        case 8:
                            text = "" + Strings.get(129) + "";
                            break;
                        case 9:
                            text = "" + Strings.get(133) + "";
                            break;
                        case 10:
                            text = "" + Strings.get(137) + "";
                            break;
                        case 11:
                            text = "" + Strings.get(141) + "";
                            break;
                        case 12:
                            text = "" + Strings.get(145) + "";
                            break;
                        case 13:
                            text = "" + Strings.get(149) + "";
                            break;
                        case 14:
                            text = "" + Strings.get(153) + "";
                            break;
                        default:
                            text = "";
                            break;
                    }
                    turnPanel.addText(turnFont, text);
                    turnPanel.layout();
                    turnPanel.bounds.height = (short) (turnPanelHeight > turnPanel.contentBounds.height ? turnPanelHeight : turnPanel.contentBounds.height);
                }
                break;
            default:
                break;

        }
    }

    /** move a computer controlled player towards its target and build up its shot */
    public final void updatePlayer(int ds, int index) {
        // updateAi runs first so homePositions[index] holds this frame's target before steering;
        // from this method's uses, control value [0] is the speed limit, [1] the acceleration and
        // [3] the charge rate.
        gameLogic.updateAi(index);
        int[] controlData = GameLogic.controlParams(index);
        // alias for targeted location
        int[] targetPosition = GameLogic.homePositions[index];
        // Acceleration and friction are rates multiplied by the frame time ds; friction is 12.0
        // (786432) per unit of ds.
        int controlAcceleration = FixedPoint.mulLong(controlData[1], ds);
        int controlFrictionDecel = FixedPoint.mulLong(786432, ds);
        // simulate friction for stopping player when no control is active
        if (FixedPoint.abs(playerVelocity[index]) < controlFrictionDecel) {
            playerVelocity[index] = 0;
        } else {
            playerVelocity[index] -= ((playerVelocity[index] > 0 ? 1 : (playerVelocity[index] < 0 ? -1 : 0)) * controlFrictionDecel);
        }
        // when the player has reached the target, stop him there
        int distance;
        // Within 0.5 (32768) of the target x the player stops and its offset snaps to
        // GameLogic.offsetFor(target); further away the speed grows toward the target.
        if ((distance = FixedPoint.abs(gameLogic.playerPositions[index][0] - targetPosition[0])) < 32768) {
            distance = 0;
            playerVelocity[index] = 0;
            gameLogic.playerOffsets[index] = GameLogic.offsetFor(targetPosition);
        } else {
            if (gameLogic.playerPositions[index][0] < targetPosition[0]) {
                playerVelocity[index] += controlAcceleration;
            }

            if (gameLogic.playerPositions[index][0] > targetPosition[0]) {
                playerVelocity[index] -= controlAcceleration;
            }
        }
        // prevent overshooting
        if (gameLogic.playerPositions[index][0] > targetPosition[0] && playerVelocity[index] > 0) {
            playerVelocity[index] = 0;
        }

        if (gameLogic.playerPositions[index][0] < targetPosition[0] && playerVelocity[index] < 0) {

            playerVelocity[index] /= 2;
        }
        // don't let the player speed grow over the max limit

        int controlLimit = controlData[0];
        playerVelocity[index] = FixedPoint.clamp(playerVelocity[index], -controlLimit, controlLimit);

        // distance is 0 or an absolute value at this point, so only the upper bound of 16 matters;
        // after the snap above it is 0 and the offset is set again.
        if (distance > -16 && distance < 16) {
            gameLogic.playerOffsets[index] = GameLogic.offsetFor(targetPosition);
        }
        // build up the shot while the player waits at the target for the ball
        if (gameLogic.hitCooldown[index] <= 0 && gameLogic.activePlayer == index && gameLogic.ballPhase >= 0
                && (distance > -16 && distance < 16)) {

            // Charging happens only when this player is active, its hit cooldown has run out,
            // ballPhase is not negative and it stands on the target; shot mode 0 means nothing is
            // prepared yet, so prepareShot chooses a mode and shotType copies it.
            if (GameLogic.shotMode == 0) {
                gameLogic.prepareShot(index);
                swingAngle[index] = 0;
                shotType[index] = GameLogic.shotMode;
            }
            int shotForce = FixedPoint.mulLong(163840, ds);
            int shotAngleStep = FixedPoint.mulLong(controlData[3], ds);
            // Modes other than 2 and 3 charge at rate [3] up to maxPower, and in mode 1 at full
            // power the swing then moves by 1.5 times the shot force toward -1.0 for spinDirection
            // 2 or +1.0 for 3. Modes 2 and 3 charge at 2.5 (163840) per ds up to maxCurvePower.
            if (!(GameLogic.shotMode == 2 || GameLogic.shotMode == 3)) {
                powerAccumulator[index] += shotAngleStep;
                powerAccumulator[index] = FixedPoint.clamp(powerAccumulator[index], 0, GameLogic.maxPower);
                if (GameLogic.shotMode == 1 && powerAccumulator[index] >= GameLogic.maxPower) {
                    int swingSpeed = FixedPoint.mul(shotForce, 3 << 15);
                    if (GameLogic.spinDirection == 2) {
                        swingAngle[index] = FixedPoint.clamp(swingAngle[index] - swingSpeed, -65536, 0);
                    } else if (GameLogic.spinDirection == 3) {
                        swingAngle[index] = FixedPoint.clamp(swingAngle[index] + swingSpeed, 0, 65536);
                    }
                }
            } else {
                powerAccumulator[index] += shotForce;
                powerAccumulator[index] = FixedPoint.clamp(powerAccumulator[index], 0, GameLogic.maxCurvePower);
            }
            // aimTime grows by the frame time for every frame this player spends charging.
            GameLogic.aimTime += ds;
        }

        // Motion is integrated after the steering above has set the speed.
        updatePlayerMotion(ds, index);
    }

    /** handle the human player's movement and the steps of a shot */
    public final void updateHumanPlayer(int dt) {

        // The human side runs a shot machine in shotPhase: 0 free movement, 1 locked onto the ball
        // target, 2 charging by holding a key, 3 steering the swing. From its uses, control value
        // [0] is the speed limit, [1] the response, [3] the charge rate, [4] the angle scale and
        // [5] the swing rate.
        int[] controlData = GameLogic.controlParams(0);
        int controlResponse = FixedPoint.mulLong(controlData[1], dt);
        int controlFrictionDecel = FixedPoint.mulLong(786432, dt);
        if (shotPhase == 0) {
            // simulate friction for stopping player when no control is active
            if (FixedPoint.abs(playerVelocity[0]) < controlFrictionDecel) {
                playerVelocity[0] = 0;
            } else {
                playerVelocity[0] -= ((playerVelocity[0] > 0 ? 1 : (playerVelocity[0] < 0 ? -1 : 0)) * controlFrictionDecel);
            }
            // Any key in mask 0xa2 pushes toward negative x and any key in 0x144 toward positive
            // x; with both held the two pushes cancel.
            if ((Scene.keyState & 0xa2) != 0) {
                playerVelocity[0] -= controlResponse;
            }
            if ((Scene.keyState & 0x144) != 0) {
                playerVelocity[0] += controlResponse;
            }
            // Keys 8 and 1 steer rotation only in state 1; in other states rotation is driven by
            // updatePlayerMotion.
            if (gameLogic.state == 1) {
                if (FixedPoint.abs(rotationSpeed[0]) < controlFrictionDecel) {
                    rotationSpeed[0] = 0;
                } else {
                    rotationSpeed[0] -= ((rotationSpeed[0] > 0 ? 1 : (rotationSpeed[0] < 0 ? -1 : 0)) * controlFrictionDecel);
                }
                if ((Scene.keyState & 8) != 0) {
                    rotationSpeed[0] -= controlResponse;
                }
                if ((Scene.keyState & 1) != 0) {
                    rotationSpeed[0] += controlResponse;
                }
            }
            // aim assist
            int a;
            // Aim assist: while player 0 is active during play (state above 1), ballPhase is not
            // negative and ballPosition[1] is below zero, one extra response step is added toward
            // the ball target once it is within half the reach distance.
            if (gameLogic.activePlayer == 0 && gameLogic.ballPhase >= 0 && gameLogic.ballPosition[1] < 0 && gameLogic.state > 1) {
                if (FixedPoint.abs(a = gameLogic.ballTarget[0] - gameLogic.playerPositions[0][0]) < GameLogic.reachDistance >> 1) {
                    if (a < 0) {
                        playerVelocity[0] -= controlResponse;
                    } else {
                        playerVelocity[0] += controlResponse;
                    }
                }
            }
            //don't let the player speed grow over the max limit
            int limit = controlData[0];
            playerVelocity[0] = FixedPoint.clamp(playerVelocity[0], -limit, limit);
            //shot aim collision prediction
            if (gameLogic.activePlayer == 0 && playerVelocity[0] != 0 && gameLogic.ballVelocity[1] != 0 && gameLogic.state > 1) {
                int a2 = gameLogic.ballTarget[0] - gameLogic.playerPositions[0][0];
                if (((a2 > 0) ? 1 : (a2 < 0 ? -1 : 0)) == ((playerVelocity[0] > 0) ? 1 : (playerVelocity[0] < 0 ? -1 : 0))) {
                    int timeTillHit = gameLogic.timeToReach(0, playerVelocity[0]);
                    int timeTillPlatform = gameLogic.playerPositions[0][1] - gameLogic.ballPosition[1];
                    // reach the ball before it falls?
                    if (FixedPoint.div(a2, timeTillHit) < FixedPoint.div(timeTillPlatform, gameLogic.ballVelocity[1])) {
                        shotPhase = 1;
                        shotLocked = true;
                    }
                }
            }
            // bounced is cleared on every free-movement frame, so it only records moving away from
            // the target during phases 1 to 3.
            bounced = false;
            // lock on moving target phase
        } else if (shotPhase == 1) {
            // Phase 1 steers with the response reduced by one friction step, halves any speed away
            // from the target and sets bounced; inside the reach distance it moves on to phase 2,
            // with power and swing held at zero meanwhile.
            int aim = gameLogic.ballTarget[0] - gameLogic.playerPositions[0][0];
            if ((Scene.keyState & 0xa2) != 0) {
                playerVelocity[0] -= controlResponse - controlFrictionDecel;
            }
            if ((Scene.keyState & 0x144) != 0) {
                playerVelocity[0] += controlResponse - controlFrictionDecel;
            }
            // don't let the player speed grow over the max limit
            playerVelocity[0] = FixedPoint.clamp(playerVelocity[0], -controlData[0], controlData[0]);
            playerVelocity[1] = FixedPoint.clamp(playerVelocity[1], -controlData[0], controlData[0]);
            // slow down when moving away from the target
            if (aim < 0 && playerVelocity[0] > 0) {
                playerVelocity[0] /= 2;
                bounced = true;
            }
            if (aim > 0 && playerVelocity[0] < 0) {
                playerVelocity[0] /= 2;
                bounced = true;
            }
            if (FixedPoint.abs(aim) < GameLogic.reachDistance) {
                shotPhase = 2;
            }
            powerAccumulator[0] = 0;
            swingAngle[0] = 0;
        } else if (shotPhase == 2) {

            // Phase 2 stops motion away from the target outright instead of halving it.
            int aim = gameLogic.ballTarget[0] - gameLogic.playerPositions[0][0];
            // stop when moving away from the target
            if (aim < 0 && playerVelocity[0] > 0) {
                playerVelocity[0] = 0;
                bounced = true;
            }

            if (aim > 0 && playerVelocity[0] < 0) {
                playerVelocity[0] = 0;
                bounced = true;
            }
            // The lock set when phase 1 began clears only once no key in mask 0x1e6 is down, so
            // the key used for moving does not start a charge.
            if (shotLocked && (Scene.keyState & 0x1e6) == 0) {
                shotLocked = false;
            }
            if (!shotLocked) {
                // releasedState holds the keys that were down on the last frame and are up now.
                int pressedState = Scene.keyState;
                int releasedState = Scene.lastKeyState & ~pressedState & Scene.lastKeyState;
                //wait to release
                if ((releasedState & 0x1f) != 0) {
                    if (shotType[0] != 0 && bounced) {
                        shotPhase = 3;
                    }
                } else {
                    //hold to accumulate power
                    int shotForce = FixedPoint.mulLong(163840, dt);
                    int shotAngleStep = FixedPoint.mulLong(controlData[3], dt);
                    if ((pressedState & 0x10) != 0) {
                        smashPressed = true;
                        shotType[0] = 1;
                        powerAccumulator[0] += shotAngleStep;
                    } else if ((pressedState & 2) != 0) {
                        shotType[0] = 2;
                        powerAccumulator[0] += shotForce;
                    } else if ((pressedState & 4) != 0) {
                        shotType[0] = 3;
                        powerAccumulator[0] += shotForce;
                    } else if ((pressedState & 1) != 0) {
                        shotType[0] = 4;
                        powerAccumulator[0] += shotAngleStep;
                    } else if ((pressedState & 8) != 0) {
                        shotType[0] = 5;
                        powerAccumulator[0] += shotAngleStep;
                    }
                    powerAccumulator[0] = FixedPoint.clamp(powerAccumulator[0], 0, 1 << 16);
                }
            }
            // The swing stays at zero until phase 3 lets the keys move it.
            swingAngle[0] = 0;
        } else {
            // simulate friction for stopping player when no control is active
            if (FixedPoint.abs(playerVelocity[0]) < controlFrictionDecel) {
                playerVelocity[0] = 0;
            } else {
                playerVelocity[0] -= ((playerVelocity[0] > 0 ? 1 : (playerVelocity[0] < 0 ? -1 : 0)) * controlFrictionDecel);
            }
            // In phase 3 friction still applies; the lock clears when a key in 0x1f has just been
            // released or none of them is held.
            if (shotLocked && (((Scene.keyState ^ Scene.lastKeyState) & Scene.lastKeyState & 0x1f) != 0 || (Scene.keyState & 0x1f) == 0)) {
                shotLocked = false;
            }
            if (!shotLocked) {
                // Keys 2 and 4 move the swing at rate [5], 1.5 times faster for shot type 1,
                // within ±1.0; while the opponent is active in round state 0 the scaled swing goes
                // straight into shotAngles[0].
                int kickForce = FixedPoint.mulLong(controlData[5], dt);
                if (shotType[0] == 1) {
                    kickForce = FixedPoint.mul(kickForce, 3 << 15);
                }
                if ((Scene.keyState & 2) != 0) {
                    swingAngle[0] -= kickForce;
                }
                if ((Scene.keyState & 4) != 0) {
                    swingAngle[0] += kickForce;
                }
                swingAngle[0] = FixedPoint.clamp(swingAngle[0], -65536, 65536);
                if (gameLogic.activePlayer == 1 && gameLogic.roundState == 0) {
                    gameLogic.shotAngles[0] = FixedPoint.mul(swingAngle[0], controlData[4]);
                }
            }
        }
        // get back towards the ball target
        if (bounced && gameLogic.activePlayer == 0) {
            // After moving away from the ball target while active, the player creeps back at a
            // quarter of the response, and stops once within 4096 (1/16) of it.
            int a2;
            if (FixedPoint.abs(a2 = (gameLogic.playerPositions[0][0] - gameLogic.ballTarget[0])) > 4096) {
                if (a2 < 0) {
                    playerVelocity[0] += controlResponse / 4;
                } else {
                    playerVelocity[0] -= controlResponse / 4;
                }
            } else {
                playerVelocity[0] = 0;
            }
        }
        // Motion integration runs after every phase, once the speeds for this frame are set.
        updatePlayerMotion(dt, 0);
    }

    /** update player position, rotation and tilt based on its current velocity and acceleration. */
    private static void updatePlayerMotion(int ds, int index) {
        // target: AI home position or the predicted ball position
        int[] p = GameLogic.isAi(index) ? GameLogic.homePositions[index] : gameLogic.ballTarget;
        // Outside state 1, rotation and tilt steer toward the target's y and z; while ballPhase is
        // negative both speeds are zeroed instead.
        if (gameLogic.state != 1) {

            if (gameLogic.ballPhase < 0) {
                rotationSpeed[index] = 0;
                tiltSpeed[index] = 0;
            } else {
                // Both rotation and tilt use an acceleration of 32.0 (2 << 20) and a friction of
                // 12.0 per unit of ds.
                int rotationAccelerationStep = FixedPoint.mulLong(2 << 20, ds);
                int rotationFrictionDecelStep = FixedPoint.mulLong(786432, ds);
                if (!gameLogic.rotationLocked[index]) {
                    if (FixedPoint.abs(rotationSpeed[index]) < rotationFrictionDecelStep) {
                        rotationSpeed[index] = 0;
                    } else {
                        rotationSpeed[index] -= (rotationSpeed[index] > 0 ? 1
                                : (rotationSpeed[index] < 0 ? -1 : 0))
                                * rotationFrictionDecelStep;
                    }
                    if (gameLogic.activePlayer == index) {
                        int angleBreak;
                        // Only the active player steers: with more than 0.25 (16384) of y
                        // difference the speed grows toward the target, closer it stops, and any
                        // speed pointing away is zeroed; a zero speed while ballPhase is positive
                        // sets rotationLocked, which stops further rotation updates here until it
                        // is cleared.
                        if (FixedPoint.abs(angleBreak = p[1] - gameLogic.playerPositions[index][1])
                                > 16384) {
                            if (angleBreak > 0) {
                                rotationSpeed[index] += rotationAccelerationStep;
                            } else {
                                rotationSpeed[index] -= rotationAccelerationStep;
                            }
                        } else {
                            rotationSpeed[index] = 0;
                        }
                        if (angleBreak < 0 && rotationSpeed[index] > 0) {
                            rotationSpeed[index] = 0;
                        }
                        if (angleBreak > 0 && rotationSpeed[index] < 0) {

                            rotationSpeed[index] = 0;
                        }
                        if (rotationSpeed[index] == 0 && gameLogic.ballPhase > 0) {
                            gameLogic.rotationLocked[index] = true;
                        }
                    }
                }
                if (!gameLogic.tiltLocked[index]) {
                    if (FixedPoint.abs(tiltSpeed[index]) < rotationFrictionDecelStep) {
                        tiltSpeed[index] = 0;
                    } else {
                        tiltSpeed[index] -= (tiltSpeed[index] > 0 ? 1 : (tiltSpeed[index] < 0 ? -1 : 0)) * rotationFrictionDecelStep;
                    }
                    if (gameLogic.activePlayer == index) {
                        int tiltBreak;
                        // Tilt follows the same scheme against the target's z and latches
                        // tiltLocked the same way.
                        if (FixedPoint.abs(tiltBreak = p[2] - gameLogic.playerPositions[index][2])
                                > 16384) {
                            if (tiltBreak > 0) {
                                tiltSpeed[index] += rotationAccelerationStep;
                            } else {
                                tiltSpeed[index] -= rotationAccelerationStep;
                            }
                        } else {
                            tiltSpeed[index] = 0;
                        }
                        if (tiltBreak < 0 && tiltSpeed[index] > 0) {
                            tiltSpeed[index] = 0;
                        }
                        if (tiltBreak > 0 && tiltSpeed[index] < 0) {
                            tiltSpeed[index] = 0;
                        }
                        if (tiltSpeed[index] == 0 && gameLogic.ballPhase > 0) {
                            gameLogic.tiltLocked[index] = true;
                        }
                    }
                }
            }
        }
        // Rotation is capped at 0 in state 1 and at 1.0 otherwise; tilt's lower bound is 0 when
        // tiltLimited and -1.0 otherwise, and offsets are clamped to ±1.0.
        int maxAngle = gameLogic.state == 1 ? 0 : 1 << 16;
        int maxTilt = gameLogic.tiltLimited(index) ? 0 : -(1 << 16);
        if (!gameLogic.movementLocked[index]) {
            gameLogic.playerOffsets[index] = FixedPoint.clamp(gameLogic.playerOffsets[index] + FixedPoint.mul(playerVelocity[index], ds), -(1 << 16), 1 << 16);
        }
        // player 1 rotates in the reverse direction
        if (!gameLogic.rotationLocked[index]) {
            int decelSpeed = (index == 0) ? rotationSpeed[index] : -rotationSpeed[index];
            gameLogic.rotations[index] = FixedPoint.clamp(gameLogic.rotations[index] + FixedPoint.mul(decelSpeed, ds), -(1 << 16), maxAngle);
        }
        if (!gameLogic.tiltLocked[index]) {
            gameLogic.tilts[index] = FixedPoint.clamp(gameLogic.tilts[index] + FixedPoint.mul(tiltSpeed[index], ds), maxTilt, 1 << 16);
        }
        // move the animation value towards the side the player is on
        if (gameLogic.playerOffsets[index] > 0 && verticalVelocity[index] < 3670016) {
            verticalVelocity[index] += FixedPoint.mul(33554432, ds);
            if (verticalVelocity[index] > 3670016) {
                verticalVelocity[index] = 3670016;
            }
        }
        if (gameLogic.playerOffsets[index] <= 0 && verticalVelocity[index] > -3670016) {
            verticalVelocity[index] -= FixedPoint.mul(33554432, ds);
            if (verticalVelocity[index] < -3670016) {
                verticalVelocity[index] = -3670016;
            }
        }
    }

    /**
     * transfer the shot values of a player to the game logic.
     *
     * @param index index of player
     */
    public static void applyPlayerState(int index) {
        // The swing is scaled by control value [4] into shotAngles[0]; shot types 2 and 3 pass the
        // raw charge as nextShotPower, and other types multiply it by control value [2], e.g. a
        // charge of 0.5 with [2] = 20.0 gives 10.0.
        int[] controlData = GameLogic.controlParams(index);
        int controlLimit = controlData[2];
        // sync shot angle
        int shotAngle = FixedPoint.mul(swingAngle[index], controlData[4]);
        gameLogic.shotAngles[0] = shotAngle;
        if (shotType[index] == 2 || shotType[index] == 3) {
            GameLogic.nextShotPower = powerAccumulator[index];
        } else {
            GameLogic.nextShotPower = FixedPoint.mulLong(powerAccumulator[index], controlLimit);
        }

        // shot type
        GameLogic.nextShotType = shotType[index];
    }

    /** reset player state */
    public static void resetPlayerState(int i) {
        // For index 1 the human shot machine goes back to phase 0 with the lock set; for index 0 a
        // phase other than 3 jumps to 3 with the lock set, and an existing phase 3 with shot type
        // 1 also clears the key state and swing. Shot type and GameLogic.shotMode are cleared in
        // every case.
        powerAccumulator[i] = 0;
        if (i == 1) {
            shotPhase = 0;
            shotLocked = true;
        } else if (shotPhase != 3) {
            shotPhase = 3;
            shotLocked = true;
        } else if (shotPhase == 3 && shotType[i] == 1) {
            shotLocked = true;
            Scene.keyState = 0;
            swingAngle[i] = 0;
        }
        shotType[i] = 0;
        GameLogic.shotMode = 0;
    }

    /** reset the shot phase when player 1 is given */
    public static void onPhaseReset(int index) {
        // Any other index leaves the human shot phase and the smash flag as they are.
        if (index == 1) {
            shotPhase = 0;
            smashPressed = false;
        }
    }

    /** update scene time */
    protected final void updateState() {
        // Nothing advances while the menu is open, not even gameLogic.update, so game time is
        // frozen.
        if (menuOpen) {
            return;
        }
        int dt = Application.frameTime;
        switch (gameLogic.state) {
            case 0:
                // State 0 waits for the 0x10 key after more than 1.0 of state time while GameLogic
                // is idle, then enters state 1.
                if (Scene.isKeyPressed(16)
                        && gameLogic.stateTime > 1 << 16
                        && GameLogic.isIdle()) {
                    gameLogic.setState(1);
                }

                break;
            case 1:
                // A human server (player 0, not AI) serves on the 0x10 key and goes straight to
                // shot phase 2; an AI server waits until it is within 16/65536 of its home x and
                // replayCountdown has run out.
                if (GameLogic.isIdle()) {
                    if (Scene.isKeyPressed(16)
                            && gameLogic.servingPlayer == 0
                            && !GameLogic.isAi(gameLogic.servingPlayer)) {
                        gameLogic.serve();
                        shotPhase = 2;
                        gameLogic.setState(2);
                    } else if (GameLogic.isAi(gameLogic.servingPlayer)) {
                        int a = FixedPoint.abs(gameLogic.playerPositions[gameLogic.servingPlayer][0] - GameLogic.homePositions[gameLogic.servingPlayer][0]);
                        replayCountdown -= dt;
                        if (a > -16 && a < 16 && replayCountdown <= 0) {
                            gameLogic.serve();
                            gameLogic.setState(2);
                        }
                    }
                }

                // With autoPlay the AI logic drives both sides; otherwise player 0 follows the
                // keys.
                if (MainMenu.autoPlay) {
                    updatePlayer(dt, 0);
                    updatePlayer(dt, 1);

                } else {
                    updateHumanPlayer(dt);
                    updatePlayer(dt, 1);
                }
                break;
            case 4:
                // State 4 advances on the 0x10 key, or at once under autoPlay: to state 5 if
                // recordShot has ended the set, else into a new round in state 1.
                if (!Scene.isKeyPressed(16) && !MainMenu.autoPlay) {
                    break;
                }
                if (waitingForShot) {
                    gameLogic.setState(5);
                    break;
                }
                gameLogic.setState(1);
                break;
            case 5:
                if (Scene.isKeyPressed(16)) {
                    // awaitingTurn is set before anything else so isReadyForShot becomes true;
                    // with two sets for either side the match ends, otherwise the next set starts.
                    awaitingTurn = true;
                    if (setsWon[0] >= 2 || setsWon[1] >= 2) {
                        if (setsWon[0] > setsWon[1]) {
                            // open new levels after winning the match

                            if (MainMenu.gameMode == 1) {
                                // The saved challenge is deleted and the opponent level is marked
                                // won before any unlock, because the unlock rules below read
                                // levelsWon.
                                GameApp.deleteRecordStore("challenge");
                                int wonLevel = GameLogic.characters[1];
                                LevelData.levelsWon[wonLevel] = true;
                                if (unlockAll) {
                                    // levelStates is reallocated and every level from the last
                                    // index down to 2 is unlocked unless its lock value is 1.
                                    MainMenu.levelStates = new int[LevelData.levelLocks.length];

                                    for (int levelId = LevelData.levelLocks.length - 1; levelId > 1; levelId--) {
                                        if (LevelData.levelLocks[levelId] != 1) {
                                            MainMenu.unlockLevel(0, levelId);
                                        }
                                    }
                                } else {

                                    // Each won level opens later levels, some only if a
                                    // neighbouring level was also won, e.g. winning level 0 opens
                                    // 2, and opens 3 only when level 1 is already won; winning
                                    // level 14 sets progress to 6 instead.
                                    switch (wonLevel) {
                                        case 0:
                                            if (LevelData.levelLocks[2] != 1) {
                                                MainMenu.unlockLevel(0, 2);
                                            }
                                            if (LevelData.levelLocks[3] != 1 && LevelData.levelsWon[1]) {
                                                MainMenu.unlockLevel(0, 3);
                                            }
                                            break;
                                        case 1:
                                            if (LevelData.levelLocks[4] != 1) {
                                                MainMenu.unlockLevel(0, 4);
                                            }
                                            if (LevelData.levelLocks[3] != 1 && LevelData.levelsWon[0]) {
                                                MainMenu.unlockLevel(0, 3);
                                            }
                                            break;
                                        case 2:
                                            if (LevelData.levelLocks[5] != 1) {
                                                MainMenu.unlockLevel(0, 5);
                                            }
                                            if (LevelData.levelLocks[6] != 1 && LevelData.levelsWon[3]) {
                                                MainMenu.unlockLevel(0, 6);
                                            }
                                            break;
                                        case 3:
                                            if (LevelData.levelLocks[6] != 1 && LevelData.levelsWon[2]) {
                                                MainMenu.unlockLevel(0, 6);
                                            }
                                            if (LevelData.levelLocks[7] != 1 && LevelData.levelsWon[4]) {
                                                MainMenu.unlockLevel(0, 7);
                                            }
                                            break;
                                        case 4:
                                            if (LevelData.levelLocks[8] != 1) {
                                                MainMenu.unlockLevel(0, 8);
                                            }
                                            if (LevelData.levelLocks[7] != 1 && LevelData.levelsWon[3]) {
                                                MainMenu.unlockLevel(0, 7);
                                            }
                                            break;
                                        case 5:
                                            if (LevelData.levelLocks[9] != 1 && LevelData.levelsWon[6]) {
                                                MainMenu.unlockLevel(0, 9);
                                            }
                                            break;
                                        case 6:
                                            if (LevelData.levelLocks[9] != 1 && LevelData.levelsWon[5]) {
                                                MainMenu.unlockLevel(0, 9);
                                            }
                                            if (LevelData.levelLocks[10] != 1 && LevelData.levelsWon[7]) {
                                                MainMenu.unlockLevel(0, 10);
                                            }
                                            break;
                                        case 7:
                                            if (LevelData.levelLocks[11] != 1 && LevelData.levelsWon[8]) {
                                                MainMenu.unlockLevel(0, 11);
                                            }
                                            if (LevelData.levelLocks[10] != 1 && LevelData.levelsWon[6]) {
                                                MainMenu.unlockLevel(0, 10);
                                            }
                                            break;
                                        case 8:
                                            if (LevelData.levelLocks[11] != 1 && LevelData.levelsWon[7]) {
                                                MainMenu.unlockLevel(0, 11);
                                            }
                                            break;
                                        case 9:
                                            if (LevelData.levelLocks[12] != 1 && LevelData.levelsWon[10]) {
                                                MainMenu.unlockLevel(0, 12);
                                            }
                                            break;
                                        case 10:
                                            if (LevelData.levelLocks[12] != 1 && LevelData.levelsWon[9]) {
                                                MainMenu.unlockLevel(0, 12);
                                            }
                                            if (LevelData.levelLocks[13] != 1 && LevelData.levelsWon[11]) {
                                                MainMenu.unlockLevel(0, 13);
                                            }
                                            break;
                                        case 11:
                                            if (LevelData.levelLocks[13] != 1 && LevelData.levelsWon[10]) {
                                                MainMenu.unlockLevel(0, 13);
                                            }
                                            break;
                                        case 12:
                                            if (LevelData.levelLocks[14] != 1 && LevelData.levelsWon[13]) {
                                                MainMenu.unlockLevel(0, 14);
                                            }
                                            break;
                                        case 13:
                                            if (LevelData.levelLocks[14] != 1 && LevelData.levelsWon[12]) {
                                                MainMenu.unlockLevel(0, 14);
                                            }
                                            break;
                                        case 14:
                                            LevelData.progress = 6;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                // The main menu screen is opened before GameApp is told of the
                                // challenge win.
                                MainMenu.screen.open();

                                GameApp.onChallengeWon();
                            } else {
                                // A quick-game win deletes the quick-game save and notifies
                                // GameApp.
                                GameApp.deleteRecordStore("quickgame");
                                GameApp.onQuickGameWon();
                            }
                        } else {
                            // After a lost match the save of the current mode is deleted and the
                            // main menu reopens.
                            if (MainMenu.gameMode == 0) {
                                GameApp.deleteRecordStore("quickgame");
                            } else {
                                GameApp.deleteRecordStore("challenge");
                            }
                            MainMenu.screen.open();
                        }


                    } else {
                        // start the next set
                        waitingForShot = false;
                        gameLogic.startMatch();
                    }
                }
                break;
            default:
                break;
        }
        // The engine steps once per frame after the state-specific input above has had its chance
        // to change state.
        gameLogic.update();
    }

    /** set up the camera and projection matrices for a camera mode */
    private void setCameraMode(int mode) {
        // loadLevelImages loads only for 2, so passing mode 0 or 1 never reloads images; matrices
        // are rebuilt only on a mode change, so repeated renderScene calls with the same mode
        // reuse them.
        loadLevelImages(mode);
        if (cameraMode != mode) {
            cameraMode = mode;
            // Rows 0 to 3 of cameras[mode] feed lookAt, and rows 2 and 0 are also copied into
            // viewPoint and viewTranslate below.
            Camera.lookAt(cameraMatrix, Camera.cameras[mode][3], Camera.cameras[mode][0], Camera.cameras[mode][1], Camera.cameras[mode][2]);
            // initialize projection matrix with projection plane variables
            Camera.perspective(projectionMatrix, cameraDistance, focalLength, Camera.cameraFocus[mode], cameraScale[mode]);
            // combine projection matrix and camera matrix
            Camera.combine(cameraMatrix, projectionMatrix, Camera.cameras[mode][3]);

            Rect.copyVector(viewPoint, Camera.cameras[mode][2]);
            // Viewport reset to the full screen; renderScene shifts it each court frame when it
            // pans the background.
            Camera.setViewport(0, 0, screenWidth, screenHeight);
            Rect.copyVector(viewTranslate, Camera.cameras[mode][0]);
            // project the court corners for the boundary test

            for (int i = 0; i < 4; i++) {

                // Court corners are projected with the new camera; isInsideBoundary reads them
                // only while camera mode 0 is active.
                Camera.project(boundaryTransformed[i], cornerVectors[i]);
            }
        }
    }

    /**
     * show a game information message, replacing the old one.
     *
     * @param topLine text to show in center box at top of text
     * @param bottomLine text to show in center box in lower line
     */
    public static void showMessage(String topLine, String bottomLine) {
        // Lines are spaced at 1.25 font heights and a bottom line follows two blank lines; null as
        // bottomLine shows only the top line.
        messagePanel.alignment = 3;
        messagePanel.lineHeight = (gameTextFont.height() * 5) / 4;
        messagePanel.clear();
        messagePanel.addText(gameTextFont, topLine);
        if (bottomLine != null) {
            messagePanel.addText(gameTextFont, "\n\n" + bottomLine);
        }
        messagePanel.layout();
    }

    /**
     * Reads fields in the order saveState writes them; startLevel(0) first resets the sets and
     * starts a match, then the stored values overwrite it while restoring keeps updateMusic quiet.
     * A saved awaitingTurn of false resumes in state 5, true in state 0; any exception is printed
     * and restoring is cleared.
     */
    protected final void loadState(DataInputStream is) {
        try {
            boolean matchLoaded = is.readBoolean();
            boolean awaiting = is.readBoolean();
            if (matchLoaded) {
                restoring = true;
                startLevel(0);
                gameLogic.winner = is.readInt();
                gameLogic.scores[0] = is.readInt();
                gameLogic.scores[1] = is.readInt();
                setsWon[0] = is.readInt();
                setsWon[1] = is.readInt();
                gameLogic.turn = is.readInt();
                gameLogic.servingPlayer = is.readInt();
                GameLogic.setCharacters(is.readInt(), is.readInt());
                levelIndex = is.readInt();
                GameOptions.selected = is.readInt();
                MainMenu.gameMode = is.readInt();
                MainMenu.autoPlay = is.readBoolean();
                MainMenu.optionFlag = is.readBoolean();
                LevelData.load(is);
                if (!awaiting) {
                    gameLogic.setState(5);
                } else {
                    gameLogic.setState(0);
                }
            }
            restoring = false;
        } catch (Exception exc) {
            exc.printStackTrace();
            restoring = false;
        }
    }

    /** save the current match to the record store */
    public static void saveState() {
        // Saves only while a set is in play or before its result is confirmed; the store name
        // follows the game mode, and the match is built in memory before the store is touched.
        if (isInGame() || !isReadyForShot()) {
            String sLoc;
            if (MainMenu.gameMode == 0) {
                sLoc = "quickgame";
            } else {
                sLoc = "challenge";
            }
            ByteArrayOutputStream bos = null;
            DataOutputStream dos = null;
            try {
                bos = new ByteArrayOutputStream();
                dos = new DataOutputStream(bos);
                Application.onSave();
                try {
                    if (isInGame() || !isReadyForShot()) {
                        // The leading true marks a saved match and the second value stores
                        // awaitingTurn, which loadState uses to pick the resume state.
                        dos.writeBoolean(true);
                        dos.writeBoolean(awaitingTurn);
                        dos.writeInt(gameLogic.winner);
                        dos.writeInt(gameLogic.scores[0]);
                        dos.writeInt(gameLogic.scores[1]);
                        dos.writeInt(setsWon[0]);
                        dos.writeInt(setsWon[1]);
                        dos.writeInt(gameLogic.turn);
                        dos.writeInt(gameLogic.servingPlayer);
                        dos.writeInt(GameLogic.characters[0]);
                        dos.writeInt(GameLogic.characters[1]);
                        dos.writeInt(levelIndex);
                        dos.writeInt(GameOptions.selected);
                        dos.writeInt(MainMenu.gameMode);
                        dos.writeBoolean(MainMenu.autoPlay);
                        dos.writeBoolean(MainMenu.optionFlag);
                        LevelData.save(dos);
                    } else {
                        dos.writeBoolean(false);
                    }
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
            } catch (Exception exc) {
                try {
                    bos.close();
                    dos.close();
                } catch (Exception exc2) {
                }
            }
            // The old store is deleted before it is reopened so it holds only this one record.
            GameApp.deleteRecordStore(sLoc);

            try {
                RecordStore rs = GameApp.openRecordStore(sLoc);
                if (rs != null) {
                    try {
                        rs.addRecord(bos.toByteArray(), 0, bos.size());
                    } catch (Exception exc) {
                        exc.printStackTrace();
                        rs.closeRecordStore();
                    } finally {
                        try {
                            bos.close();
                            dos.close();
                        } catch (Exception exc) {
                            exc.printStackTrace();
                        }
                    }
                    rs.closeRecordStore();
                }
            } catch (Exception exc) {
                exc.printStackTrace();
            }

        }
    }

    /**
     * draw turn panel. It shows the opponent's level name and badge in challenge mode on a
     * growing band.
     */
    private void drawTurnPanel(Graphics g) {
        // Badge and name are each centered in a right-hand column as wide as the wider of
        // maxLabelWidth and the badge plus 3; e.g. screen 240, margin 3, maxLabelWidth 80 and
        // badge column 50 start the column at 157 and the badge at 157 + 15 = 172.
        short winnerLabelLen = Theme.menuFont.width(LevelData.levelName(GameLogic.characters[1]));
        int teamLabelLen = LevelData.badgeSprite.getWidth(0) + 3;
        int iconStart = 0;
        int textStart = 0;
        if (maxLabelWidth > teamLabelLen) {
            iconStart = screenWidth - maxLabelWidth - panelMargin + ((maxLabelWidth - teamLabelLen) >> 1);
            textStart = screenWidth - maxLabelWidth - panelMargin + ((maxLabelWidth - winnerLabelLen) >> 1);
        } else {
            iconStart = screenWidth - teamLabelLen - panelMargin;
            textStart = screenWidth - teamLabelLen - panelMargin + ((teamLabelLen - winnerLabelLen) >> 1);
        }

        // The panel is centered on the line a quarter of the way down the screen.
        int panelY = (screenHeight / 4) - turnPanel.bounds.height / 2;

        // slide the panel in with the state time
        turnPanel.bounds.x = (short) FixedPoint.lerp((gameLogic.stateTime << 1) - (1 << 16), -turnPanel.bounds.width, panelMargin);
        turnPanel.bounds.y = (short) panelY;

        // When a sprite draw has marked the clip dirty, the clip is widened past the screen so the
        // band and panel are not cut off.
        if (Sprite.clipDirty) {
            g.setClip(0, 0, screenWidth << 1, screenHeight << 1);
            Sprite.clipDirty = false;
        }
        // band behind the panel, growing with the state time
        short bandTop = turnPanel.bounds.y;
        short bandHeight = turnPanel.bounds.height;
        // The band grows from zero to the panel height as stateTime goes from 0 to 0.25 (factor
        // stateTime * 4, clamped to 1.0), centered on the panel; e.g. height 60 at stateTime 0.125
        // gives a 30-pixel band starting 15 above the center.
        int grow = FixedPoint.clamp(gameLogic.stateTime << 2, 0, 65536);
        int bandCenter = bandTop + bandHeight / 2;
        int bandSize = bandHeight * grow < 0 ? -(-(bandHeight * grow) >> 16) : bandHeight * grow >> 16;
        int bandY = bandCenter - bandSize / 2;
        // The main menu's band art is used when present; otherwise a filled bar with a line on
        // each edge.
        if (MainMenu.bandSprite != null && MainMenu.bandSprite.getWidth(0) > 0) {
            MainMenu.drawBand(g, 0, bandY, bandSize);
        } else {
            Colors.setColor(g, 0);
            g.fillRect(0, bandY, screenWidth, bandSize);
            Colors.setColor(g, 16777148);
            g.drawLine(0, bandY, screenWidth, bandY);
            g.drawLine(0, bandY + bandSize, screenWidth, bandY + bandSize);
        }

        turnPanel.paint(g);

        int panelHeight = turnPanel.bounds.height;
        int badgeHeight = LevelData.badgeSprite.getHeight(0);
        short textHeight = Theme.menuFont.height();
        // pad is the height left over around badge and name; the badge starts at half of it and
        // the name 2 pixels below the badge.
        int pad = panelHeight - badgeHeight - textHeight;

        int scoreY = panelY + pad / 2;

        //draw badge
        Painter.drawSprite(g, LevelData.badgeSprite, 0, iconStart, scoreY, null, 16777215, 0, 0, 1);
        //draw name
        Theme.menuFont.draw(g, LevelData.levelName(GameLogic.characters[1]), textStart,
                panelY + pad / 2 + 2 + badgeHeight, textAnchor);
    }

    /** draw the turn panel before the first set of a challenge match */
    private final void drawTurnOverlay(Graphics g) {
        // Shown only in challenge mode with a badge sprite, and only before either side has won a
        // set.
        if (LevelData.badgeSprite == null || MainMenu.gameMode == 0 || ((setsWon[0] + setsWon[1]) != 0)) {
            return;
        }
        drawTurnPanel(g);
    }

    /** draw the soft keys, score, bars and state messages */
    private void drawHud(Graphics g) {
        // top is the row for the bottom title-font line, shared by the soft-key label, score and
        // side labels.
        int top = screenHeight - Theme.titleFont.height();
        short menuLabelHeight = Theme.softKeyLabels.getHeight(4);
        // Not drawn in states 0 and 5; with the menu open, header, logo and a bottom label replace
        // the soft-key label.
        if (gameLogic.state > 0 && gameLogic.state != 5) {
            // draw left soft key button
            if (!menuOpen) {
                Theme.softKeyLabels.draw(g, 4, 0, top - menuLabelHeight);
            } else {
                MainMenu.headerSprite.draw(g, 0, 0, MainMenu.headerY);

                Theme.drawLabel(g, 0, "" + Strings.get(68) + "", screenHeight - Theme.softKeyBar.getHeight(0), 0, 0);

                if (MainMenu.logoSprite != null) {
                    MainMenu.logoSprite.draw(g, 2, (screenWidth - MainMenu.logoSprite.getWidth(2)) / 2, MainMenu.headerY + (MainMenu.headerSprite.getHeight(0) - MainMenu.logoSprite.getHeight(2)));
                }
            }
        }
        if (gameLogic.state > 0 && gameLogic.state <= 4) {
            //draw score

            // only update if value changes
            if (cachedScore != (gameLogic.scores[0] + gameLogic.scores[1])) {
                scoreText = "" + gameLogic.scores[0] + "-" + gameLogic.scores[1];
                cachedScoreWidth = scoreFont.width(scoreText);
                cachedScore = gameLogic.scores[0] + gameLogic.scores[1];
            }
            if (!menuOpen) {
                // The score is centered and shifted 2 pixels right; a fixed label goes at the left
                // and the opponent level name is right-aligned by its menu-font width.
                int x = (screenWidth - cachedScoreWidth >> 1) + 2;
                int y = screenHeight - Theme.titleFont.height();

                scoreFont.draw(g, scoreText,
                        x,
                        y, textAnchor);

                // label on the left, level name on the right
                int hudTextBase = top + ((Theme.titleFont.height() - Theme.menuFont.height()) >> 1);
                hudFont.draw(g, "" + Strings.get(72) + "", 0, hudTextBase, textAnchor);
                hudFont.draw(g, LevelData.levelName(GameLogic
                                .characters[1]),
                        screenWidth - Theme.menuFont.width(LevelData.levelName(GameLogic.characters[1])), hudTextBase, textAnchor);
            }

            // The smash banner is centered while smashPressed is set and the state is below 4;
            // without the image the word SMASH is drawn in the message font.
            if (!menuOpen && smashPressed) {
                if (gameLogic.state < 4) {


                    if (smashSprite != null && smashSprite.images[0] != null) {
                        smashSprite.draw(g, 0, screenWidth - smashSprite.getWidth(0) >> 1,
                                screenHeight - smashSprite.getHeight(0) >> 1);
                    } else {
                        gameTextFont.draw(g, "SMASH", screenWidth - gameTextFont.width("SMASH") >> 1,
                                screenHeight - gameTextFont.height() >> 1, textAnchor);
                    }

                }
            }

        }

        // bars and best score are drawn with the game play camera only
        if (cameraMode == 0 && gameLogic.state < 4) {
            if (Sprite.clipDirty) {
                g.setClip(0, 0, screenWidth << 1, screenHeight << 1);
                Sprite.clipDirty = false;
            }

            int w;
            //draw best score
            if (currentScore > bestScore) {
                // While the current score beats the best, blinkLimit 2 makes the star advance
                // every third draw; otherwise blinking stops and the star stays visible.
                blinkLimit = 2;
            } else {
                blinkLimit = 0;
                blinkOn = true;
            }
            int maxFrames = 8;
            // A multi-frame star steps through its frames, while a single-frame star toggles
            // visibility instead; maxFrames defaults to 8 so blinkFrame still wraps.
            if (volleyStarSprite.frameCount > 1) {
                maxFrames = volleyStarSprite.frameCount;
                volleyStarSprite.draw(g, blinkFrame, (screenWidth >> 1) - (volleyStarSprite.getWidth(0) >> 1), 0);

            } else {
                if (blinkOn) {
                    volleyStarSprite.draw(g, 0,
                            (screenWidth >> 1) - (volleyStarSprite.getWidth(0) >> 1), 0);
                }
            }
            // The score number is centered vertically within the star's height.
            int scoreY = volleyStarSprite.getHeight(0) - Theme.menuFont.height() >> 1;
            if (currentScore > bestScore) {

                drawCenteredText(g, Theme.menuFont,
                        "" + currentScore + "", scoreY);
            } else {
                drawCenteredText(g, Theme.menuFont,
                        "" + bestScore + "", scoreY);
            }
            //blink
            if (blinkLimit > 0) {
                if (++blinkCounter > blinkLimit) {
                    blinkCounter = 0;
                    blinkFrame++;
                    blinkOn = !blinkOn;
                    if (blinkFrame >= maxFrames) {
                        blinkFrame = 0;
                    }

                }
            }
            // DRAW POWER BAR
            int spinHeight = powerBarRect.height - 4;
            // Frame 1 marks the bar while charging (phase 2); the fill rises from the bottom
            // inside a 2-pixel border by power times inner height, e.g. 0.5 on a 100-pixel bar
            // gives 48 pixels, and its colour blends by power between a pair picked by shot type.
            powerBarSprite.draw(g, shotPhase == 2 ? 1 : 0, powerBarRect.x, powerBarRect.y);
            int y = powerBarRect.y + powerBarRect.height - 2;
            int w1 = ((w = powerAccumulator[0]) * spinHeight < 0 ? -(-(w * spinHeight) >> 16) : (w * spinHeight) >> 16);
            if (w1 > 0) {
                if (shotType[0] == 2 || shotType[0] == 3) {
                    g.setColor(Colors.blend(w, 6152387, 1760309));
                }
                if (shotType[0] == 4) {
                    g.setColor(Colors.blend(w, 11467076, 16383258));
                }
                if (shotType[0] == 5) {
                    g.setColor(Colors.blend(w, 55031, 4485625));
                }
                if (shotType[0] == 1) {
                    g.setColor(Colors.blend(w, 16363332, 16187401));
                }
                g.fillRect(powerBarRect.x + 2,
                        y - w1, powerBarRect.width - 4, w1);
            }

            // DRAW SPIN BAR
            spinBarSprite.draw(g, shotPhase == 3 ? 1 : 0, spinBarRect.x, spinBarRect.y);
            // The spin fill grows from the bar's middle, right for a positive swing and left
            // otherwise, up to half the width less 2, e.g. -0.5 on a 120-wide bar fills 29 pixels;
            // the arrow is drawn on the opposite side of the bar.
            int x = spinBarRect.x + spinBarRect.width / 2;
            w = FixedPoint.abs(swingAngle[0]);
            w1 = (w * (spinBarRect.width / 2 - 2)) < 0
                    ? -(-(w * (spinBarRect.width / 2 - 2)) >> 16) :
                    (w * (spinBarRect.width / 2 - 2)) >> 16;

            if (swingAngle[0] > 0) {
                g.setColor(Colors.blend(FixedPoint.abs(w), 6152387, 1760309));
                g.fillRect(x, spinBarRect.y + 2, w1, spinBarRect.height - 4);
                spinRightSprite.draw(g, 0,
                        spinBarRect.x - spinRightSprite.getWidth(0),
                        spinBarRect.y +
                        (spinBarRect.height >> 1) -
                        (spinLeftSprite.getHeight(0) >> 1));
            } else {
                g.setColor(Colors.blend(w, 6152387, 1760309));
                g.fillRect(x - w1, spinBarRect.y + 2, w1, spinBarRect.height - 4);
                if (swingAngle[0] != 0) {
                    spinLeftSprite.draw(g, 0,
                            spinBarRect.x + spinBarRect.width,
                            spinBarRect.y +
                            (spinBarRect.height >> 1) -
                            (spinLeftSprite.getHeight(0) >> 1));
                }
            }
        }
        if (gameLogic.state == 4
                && !menuOpen) {
            // The y expression is always 0, so the round message is painted from the top of the
            // screen in state 4.
            messagePanel.bounds.y = (short) ((screenHeight >> 1) - (screenHeight >> 1));
            messagePanel.paint(g);
        }
        if (gameLogic.state == 5
                && !menuOpen) {
            // The result line is centered vertically, or placed just under the turn panel in
            // challenge mode with a badge; after 0.5 of state time a caption and the set count
            // such as 2 : 1 appear below it.
            int messageY = (screenHeight - gameTextFont.height() >> 1);
            if (LevelData.badgeSprite != null && MainMenu.gameMode != 0) {
                drawTurnPanel(g);
                messageY = turnPanel.bounds.y + turnPanel.bounds.height + 2;
            }
            if (gameLogic.winner == 0) {
                drawCenteredText(g, gameTextFont,
                        "" + Strings.get(166) + "", messageY);
            } else {
                drawCenteredText(g, gameTextFont,
                        "" + Strings.get(167) + "", messageY);
            }
            messageY += gameTextFont.height() + (gameTextFont.height() >> 1);
            if (gameLogic.stateTime > 32768) {
                drawCenteredText(g, Theme.titleFont,
                        "" + Strings.get(168) + "", messageY);

                messageY += gameTextFont.height();
                drawCenteredText(g, Theme.titleFont,
                        "" + setsWon[0] + " : " + setsWon[1] + "",
                        messageY);

            }
        }
        // The turn overlay is checked only in state 0, before play starts.
        if (gameLogic.state == 0) {
            drawTurnOverlay(g);
        }
    }

    /**
     * check if provided point is inside the projected court boundary
     */
    private static boolean isInsideBoundary(final int[] point) {
        // Works on projected screen points and only in the play camera; in any other mode every
        // point counts as outside.
        if (cameraMode != 0) {
            return false;
        }
        // b0 is corner 0's projected y and b1 corner 2's; the left edge runs from corner 0 to
        // corner 3 and the right edge from corner 1 to corner 2.
        int b0 = boundaryTransformed[0][1];
        int b1 = boundaryTransformed[2][1];
        int left0 = boundaryTransformed[0][0];
        int right0 = boundaryTransformed[3][0];
        int right1 = boundaryTransformed[1][0];
        int right2 = boundaryTransformed[2][0];
        // check the bounding box first
        if (point[1] <= b0 || point[1] >= b1 || point[0] <= right0 || point[0] >= right2) {
            return false;
        }
        // interpolate the left and right edges at the point's y
        int d = FixedPoint.div(point[1] - b0, b1 - b0);
        int left = FixedPoint.lerp(d, left0, right0);
        int right = FixedPoint.lerp(d, right1, right2);
        if (point[0] <= left || point[0] >= right) {
            return false;
        }
        return true;
    }

    /** render a player with specified index */
    private static void drawPlayer(Graphics g, int i) {
        // camera mode 1 swaps the players
        int index = cameraMode == 1 ? 1 - i : i;
        Camera.project(scratchVector, gameLogic.playerPositions[index]);
        // transform player 3d coords to 2d screen coord
        int screenX = scratchVector[0] < 0 ? -(-scratchVector[0] >> 16) : (scratchVector[0] >> 16);
        // Both coordinates are truncated toward zero: a negative value is negated, shifted and
        // negated back, so -1.5 in fixed point gives -1, not -2.
        int screenY = scratchVector[1] < 0 ? -(-scratchVector[1] >> 16) : (scratchVector[1] >> 16);
        int tilt = verticalVelocity[index];
        // Base frame index is cameraMode * 2 + player, so mode 0 starts player 0 at frame 0 and
        // player 1 at 4, and mode 1 at 8 and 9.
        int frame = animFrameTable[((cameraMode << 1) + index)];
        if (cameraMode == 0) {
            // adjust sprite index according to the animation value
            if (tilt < 0) {
                // In the play view a negative animation value adds 2 and a nonzero size below 20.0
                // (5 << 18) adds 1, giving four frames per player.
                frame += 2;
            }

            if (FixedPoint.abs(tilt) < (5 << 18) && FixedPoint.abs(tilt) > 0) {
                frame++;
            }
        }

        // The sprite is centered horizontally on the projected point, with the point a third of
        // the sprite height below its top.
        batSprite.draw(g, frame, screenX - (batSprite.getWidth(frame) >> 1),
                screenY - (batSprite.getHeight(frame) / 3));


        // draw arrows if necessary
        if (gameLogic.activePlayer == 0 && index == 0 && shotPhase >= 2 && gameLogic.state != 3) {
            // Arrows appear only for player 0 while active, from shot phase 2 on and outside state
            // 3: the chosen type's lit arrow at its offset, or all five unlit arrows, with offsets
            // passed through Scene.scale.
            if (shotType[0] != 0) {
                int a = shotType[0] - 1;
                aimOnSprite.draw(g, a, screenX + Scene.scale(aimOffsetX[a]) - (aimOnSprite.getWidth(a) >> 1),
                        screenY + Scene.scale(aimOffsetY[a]) -
                        (aimOnSprite.getHeight(a) >> 1));
            } else {
                for (int j = 0; j < 5; j++) {
                    aimOffSprite.draw(g, j, screenX + Scene.scale(aimOffsetX[j]) - (aimOffSprite.getWidth(j) >> 1),
                            screenY + Scene.scale(aimOffsetY[j]) -
                            (aimOffSprite.getHeight(j) >> 1));
                }
            }
        }
    }

    // render game scene
    public final void renderScene(Graphics g) {
        // Nothing is drawn while paused, the menu included.
        if (Application.paused) {
            return;
        }
        // States 0, 3 and 5 show the cutscene camera with its still image; all other states draw
        // the court view.
        if (gameLogic.state != 0
                && gameLogic.state != 5
                && gameLogic.state != 3) {
            // the court view is drawn on every other call only
            if (!renderToggle) {
                setCameraMode(0);
                if (backgroundImage != null) {
                    if (Sprite.clipDirty) {
                        g.setClip(0, 0, screenWidth << 1, screenHeight << 1);
                        Sprite.clipDirty = false;
                    }
                    // pan the background with the player's offset
                    int v = (backgroundImage.getWidth() - screenWidth) / 2;
                    // v is half the extra background width; at offset +1.0 the image shifts left
                    // by 2v and at -1.0 it sits at x 0, and the viewport moves by the same amount
                    // as the image so projected sprites stay fixed to it.
                    int x = v * gameLogic.playerOffsets[0];

                    g.setClip(0, 0, screenWidth << 1, screenHeight << 1);
                    g.drawImage(backgroundImage, -v - (x < 0 ? -(-x >> 16) : (x >> 16)), 0, Graphics.TOP | Graphics.LEFT);
                    if (Sprite.clipDirty) {
                        g.setClip(0, 0, screenWidth << 1, screenHeight << 1);
                        Sprite.clipDirty = false;
                    }
                    Camera.setViewport(-(x < 0 ? -(-x >> 16) : (x >> 16)), 0, screenWidth, screenHeight);

                } else {
                    if (Sprite.clipDirty) {
                        g.setClip(0, 0, screenWidth << 1, screenHeight << 1);
                        Sprite.clipDirty = false;
                    }
                    // Without a background a flat colour fills the screen and the viewport is
                    // reset to the full screen.
                    Colors.setColor(g, 3162270);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    Camera.setViewport(0, 0, screenWidth, screenHeight);

                }

                // Player 1 is drawn first, then shadow, ball and player 0, so player 0 ends up in
                // front.
                drawPlayer(g, 1);

                int x, y;
                // draw ball shadow
                if (!noShadow) {

                    // The shadow is projected at the ball's x and y, at height netHeight while
                    // airborne and 0 otherwise, and like the ball is drawn only outside the court
                    // area or at net height or above.
                    shadowCoords[0] = gameLogic.ballPosition[0];
                    shadowCoords[1] = gameLogic.ballPosition[1];
                    shadowCoords[2] = gameLogic.isBallAirborne() ? GameLogic.netHeight : 0;
                    if (Camera.project(scratchVector, shadowCoords)
                            && (!isInsideBoundary(scratchVector) || shadowCoords[2] >= GameLogic.netHeight)) {
                        x = scratchVector[0] < 0 ? -(-scratchVector[0] >> 16) : (scratchVector[0] >> 16);
                        y = scratchVector[1] < 0 ? -(-scratchVector[1] >> 16) : (scratchVector[1] >> 16);

                        // based on ball height, select a frame from shadow bundle
                        int scaled = scratchVector[2] * ballShadowSprite.frameCount;
                        // Depth times frame count, truncated and clamped, picks a frame that is
                        // then reversed, e.g. 8 frames and depth 0.3 give 2, reversed to 5.
                        int frame = FixedPoint.clamp(scaled < 0 ? -(-scaled >> 16) : scaled >> 16, 0, ballShadowSprite.frameCount - 1);

                        // reverse index
                        frame = ballShadowSprite.frameCount - frame - 1;
                        short w = ballShadowSprite.getWidth(frame);
                        short h = ballShadowSprite.getHeight(frame);

                        int sx = x - (w >> 1);
                        // The shadow is centered on x and shifted down by half the difference
                        // between ball and shadow heights.
                        int sy = y + (ballWhiteSprite.getHeight(frame) - h >> 1);
                        ballShadowSprite.draw(g, frame, sx, sy);
                    }
                }
                // draw ball
                if (Camera.project(scratchVector, gameLogic.ballPosition)
                        && (!isInsideBoundary(scratchVector) || gameLogic.ballPosition[2] >= GameLogic.netHeight)) {

                    x = scratchVector[0] < 0 ? -(-scratchVector[0] >> 16) : (scratchVector[0] >> 16);
                    y = scratchVector[1] < 0 ? -(-scratchVector[1] >> 16) : (scratchVector[1] >> 16);
                    // based on ball height, select a frame from ball bundle
                    int scaled = scratchVector[2] * ballWhiteSprite.frameCount;
                    int frame = FixedPoint.clamp(scaled < 0 ? -(-scaled >> 16) : scaled >> 16, 0, ballWhiteSprite.frameCount - 1);
                    // reverse index
                    frame = ballWhiteSprite.frameCount - frame - 1;
                    short w = ballWhiteSprite.getWidth(frame);
                    short h = ballWhiteSprite.getHeight(frame);
                    // In trail mode the plain ball is hidden and the five latest positions are
                    // drawn as fire balls, or as filled circles when the fire sprite is missing.
                    if (!trailMode) {
                        ballWhiteSprite.draw(g, frame, x - (w >> 1), y - (h >> 1));
                    }
                    // create trail
                    for (int k = 4; k > 0; k--) {
                        // The history moves one slot older, dropping slot 4, before this frame
                        // goes into slot 0; it updates even with trail mode off, so it is full
                        // when trail mode starts.
                        trailX[k] = trailX[k - 1];
                        trailY[k] = trailY[k - 1];
                        trailFrame[k] = trailFrame[k - 1];
                    }
                    trailX[0] = x - (w >> 1);
                    trailY[0] = y - (h >> 1);
                    trailFrame[0] = frame;

                    if (trailMode && gameLogic.state != 4) {
                        for (int k = 0; k < 5; k++) {

                            if (ballFireSprite != null) {
                                ballFireSprite.draw(g, trailFrame[k], trailX[k], trailY[k]);
                            } else {
                                g.setColor(16223039);
                                g.fillArc(trailX[k], trailY[k], w, h, 0, 360);
                            }
                        }
                    }
                }

                drawPlayer(g, 0);
                drawHud(g);
            }
            renderToggle = !renderToggle;

        } else {
            // Cutscene states switch to camera mode 1 and draw the still image at the top-left,
            // with the HUD on top.
            setCameraMode(1);
            if (cutsceneImage != null) {
                if (Sprite.clipDirty) {
                    g.setClip(0, 0, screenWidth << 1, screenHeight << 1);
                    Sprite.clipDirty = false;
                }
                g.drawImage(cutsceneImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            drawHud(g);
        }

        // draw soft key labels
        if (!menuOpen) {
            // The prompt (string 158) sits one and a half menu-font lines above the bottom in
            // states 0 and 5 and two and a half in state 4; in other states labelY stays 0 and
            // nothing is drawn.
            int labelY = 0;

            if (gameLogic.state == 0) {
                labelY = screenHeight - (Theme.menuFont.height() * 3 >> 1);
            }
            if (gameLogic.state == 4) {
                labelY = screenHeight - (Theme.menuFont.height() * 5 >> 1);
            }
            if (gameLogic.state == 5) {
                labelY = screenHeight - (Theme.menuFont.height() * 3 >> 1);
            }
            if (labelY != 0) {
                drawCenteredText(g, Theme.menuFont,
                        "" + Strings.get(158) + "", labelY);
            }
        }
        // The menu is drawn last so it covers the scene and HUD.
        if (menuOpen) {
            MainMenu.drawMenuBackground(g, menu);
            menu.paint(g);
        }
    }

    /** open the game menu on key press, or pass keys to the open menu */
    public final void onMenuOpen(int id) {
        // Opens the menu when key 32768 is pressed outside states 0 and 5; while the menu is open
        // it forwards the key state to the menu instead.
        if (Application.paused) {
            return;
        }
        super.onMenuOpen(id);
        // open menu
        if ((Scene.isKeyPressed(32768)) && !menuOpen && gameLogic.state != 0
                && gameLogic.state != 5) {

            // Setting menuOpen first makes updateMusicForPhase stop the music.
            menuOpen = true;
            updateMusicForPhase();
            if (gameLogic.state == 4) {
                // hide cheats at the end of a round
                menuItemForceWin.hidden = true;
                menuItemUnlockAll.hidden = true;
            } else {
                // show cheats in debug mode only
                menuItemForceWin.hidden = !Scene.debugMode;
                if (MainMenu.gameMode == 1) {
                    menuItemUnlockAll.hidden = !Scene.debugMode;
                } else {
                    // hide in quick match
                    menuItemUnlockAll.hidden = true;
                }
            }
            // compute menu height dynamically
            int menuHeight = Theme.titleFont.height();
            // Height is one title-font line for item 0 plus one menu-font line per later visible
            // item, e.g. title 20, menu 16 and three visible items give 68; the menu is then
            // centered vertically.
            for (int i = 1; i < menu.items.size(); i++) {
                if (!((MenuItem) menu.items.elementAt(i)).hidden) {
                    menuHeight += Theme.menuFont.height();
                }
            }
            menu.bounds.height = (short) menuHeight;
            menu.bounds.y = (short) ((screenHeight - menu.bounds.height) >> 1);
            menu.layout();
        } else if (menuOpen) {
            // handle menu commands

            menu.handleKeys(Scene.keyState, -1);

        }
    }

    /** called on every key up event */
    public final void onKeyReleased(int keyState) {

        // Only the base handling runs; the shot code detects releases itself by comparing
        // Scene.keyState with Scene.lastKeyState.
        super.onKeyReleased(keyState);

    }

}
