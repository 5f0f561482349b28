/*
 * Runs the match screen of a two-sided 3D ball game. It loads sprites, camera data and a paddle
 * mesh, then steps a per-frame state machine kept in one shared GameLogic instance. That machine
 * uses logic.gameState values 0 to 5, with state 3 playing back recorded frames. Each frame it
 * moves the human and computer sides and draws the background, players, ball, HUD and an in-match
 * menu. updateGame handles keys and movement for the current state and ends each frame with
 * logic.updatePhysics, and onStateChanged resets per-state values for a given state number. Most
 * state is static and shared with GameMenuScreen and OpponentSelectScreen. load and unload bracket
 * the stage images and sprite sheets, and saveState and loadState persist a running match as a
 * fixed sequence of fields.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.audio.Sound;
import com.dorbeno.j2me.lib.canvas.RenderUtil;
import com.dorbeno.j2me.lib.canvas.Rect;
import com.dorbeno.j2me.lib.gfx.Renderer3D;
import com.dorbeno.j2me.lib.canvas.GameCore;
import com.dorbeno.j2me.lib.canvas.Sprite;
import com.dorbeno.j2me.lib.canvas.SpriteSheet;
import com.dorbeno.j2me.lib.canvas.TextSupport;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedMath;
import com.dorbeno.j2me.lib.text.Strings;
import com.dorbeno.j2me.lib.ui.BitmapFont;
import com.dorbeno.j2me.lib.ui.screen.Resources;
import com.dorbeno.j2me.lib.ui.text.TextItem;
import com.dorbeno.j2me.lib.ui.item.MenuItem;
import com.dorbeno.j2me.lib.ui.menu.MenuListener;
import com.dorbeno.j2me.lib.ui.menu.Menu;
import com.dorbeno.j2me.lib.ui.widgets.TextBox;

import com.dorbeno.j2me.lib.ui.menu.Screen;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class MatchScreen extends GameCore implements MenuListener
{
    /**
     * Stage images. background is drawn behind the court in the play states and cutscene behind
     * the other states. Both are replaced by setCameraView(2) and set to null in unload.
     */
    private static Image background;
    private static Image cutscene;
    private static Sprite ballSprite;
    private static Sprite fireballSprite;
    private static Sprite shadowSprite;
    private static Sprite spinLeftSprite;
    private static Sprite spinRightSprite;
    private static Sprite aimOnSprite;
    private static Sprite aimOffSprite;
    private static Sprite spinBar;
    private static Sprite powerBar;
    private static Sprite impactSprite;
    private static Sprite dustSprite;
    /**
     * Sprite sheets opened in the constructor. load() and unload() call their load and unload
     * methods.
     */
    private static SpriteSheet gameResources;
    private static SpriteSheet ballFile;
    private static SpriteSheet fireballFile;
    private static SpriteSheet shadowFile;
    private static SpriteSheet textFile;
    private static SpriteSheet volleyFile;
    private static Sprite volleyStar;
    private static Sprite smashImage;
    private static Sprite londonBoat;
    private static Sprite londonMask;
    private static SpriteSheet butterflyFile;
    private static Sprite butterflySprite;
    private static SpriteSheet beachFile;
    private static Sprite waterBackground;
    /**
     * Font for messages and result titles. It comes from /gametext.is when that sheet has a
     * gametext sprite, and is Resources.largeFont otherwise.
     */
    private static BitmapFont textFont;
    private static TextBox statusPanel;
    private static TextBox scorePanel;
    private static BitmapFont hudFont;
    /**
     * In-match menu, public so other screens can reach it. Its items are added in the constructor,
     * and this screen is its listener.
     */
    public static Menu gameMenu;
    private static MenuItem replayItem;
    private static MenuItem quickPlayItem;
    private static MenuItem cameraToggleItem;
    private static MenuItem challengeItem;
    private static MenuItem forceWinItem;
    private static MenuItem unlockAllItem;
    /**
     * Set by the two cheat menu items. unlockAll changes the unlock step in updateGame when a
     * challenge match is won.
     */
    public static boolean forceWin;
    public static boolean unlockAll;
    /**
     * Current frame of the impact and dust animations, or -1 when they are not playing. The
     * *Elapsed fields hold the 16.16 time since resetPlayerState or clearTimers restarted each
     * one.
     */
    private static int fireballTimer;
    private static int dustTimer;
    private static int fireballElapsed;
    private static int dustElapsed;
    private static int panelPad;
    private static int margin;
    private static int scorePanelWidth;
    private static int maxNameWidth;
    /**
     * Replay position. stageTime accumulates frame time in state 3, and segment is the history
     * index drawn in the current frame.
     */
    private static int segment;
    private static int stageTime;
    /**
     * Countdown in 16.16, set to 2.0 when state 1 begins. A human-side serve starts only after it
     * reaches zero.
     */
    private static int kickoffTimer;
    /**
     * Screen rectangles of the power and spin bars. The constructor sizes them from their sprites,
     * and drawPanels uses them for both the bar frames and the fill bars.
     */
    private static Rect powerBarBounds;
    private static Rect spinBarBounds;
    /**
     * Four court corners in world units. Whenever the camera changes they are projected into
     * cameraMatrix, whose rows 0 to 3 isInsideCourt reads.
     */
    private static final int[][] cameraOffsets;
    private static int[][] cameraMatrix;
    private int[] fireballPos;
    private int[] dustPos;
    /**
     * Mesh data read from /modeldata.bin: rows of three 16.16 ints plus an index list for each
     * mesh. drawPlayer draws each mesh in its own color.
     */
    private static int[][] primaryPolys;
    private static int[][] secondaryPolys;
    private static short[] primaryIndices;
    private static short[] secondaryIndices;
    private static int[] tmpVec;
    /**
     * The single GameLogic created in the constructor. The static methods here read and write
     * match state through it.
     */
    private static GameLogic logic;
    /**
     * Stage index, which indexes the three-entry stageYOffset and the bg_ and cutscene_ image
     * names. It is -1 before the first startStage, so isPlaying is false then.
     */
    public static int currentStage;
    private static boolean roundOver;
    /**
     * Rounds won by side 0 and side 1. State 5 ends the match once either side reaches 2.
     */
    public static int[] roundScores;
    private static boolean menuOpen;
    /**
     * lastStage is the stage whose images load() last prepared. lastPhase is the stage whose extra
     * sprites unload() must release. unload resets both to -1, so the next load rebuilds the
     * stage.
     */
    private int lastStage;
    private int lastPhase;
    /**
     * False between addRoundPoint and the confirming key in state 5. isRoundOver needs it to be
     * true.
     */
    private static boolean resultPending;
    /**
     * Per-side velocities in 16.16. updateHuman and updateComputer change them, and
     * integratePlayer turns them into GameLogic positions.
     */
    private static int[] playerVelX;
    private static int[] playerVelY;
    private static int[] playerVelZ;
    /**
     * Per-side shot input. spinAngles is the spin clamped to ±1.0, spinPower the charged power,
     * and spinMode the shot kind from 0 to 5. applyPlayerSpin copies these into GameLogic.
     */
    public static int[] spinAngles;
    private static int[] spinPower;
    private static int[] spinMode;
    /**
     * Human input phase: 0 free movement, 1 closing on the predicted point, 2 charging a shot, 3
     * steering spin. spinLatch ignores input until keys are released after a phase change.
     */
    private static int spinState;
    private static boolean spinLatch;
    /**
     * Set when the human overshoots the predicted point in phase 1 or 2. While it is set and the
     * ball is on side 0, the end of updateHuman steers the paddle back.
     */
    private static boolean hitSpinFlag;
    /**
     * View and projection matrices rebuilt by setCameraViewInternal. cameraMode records which
     * camera they were built for. It starts at -1, so the first call builds them.
     */
    private static int[][] cameraMatrixA;
    private static int[][] cameraMatrixB;
    private static int cameraDist;
    private static int cameraFov;
    private static int[] cameraScale;
    private static int cameraMode;
    private static int[] cameraRotA;
    private static int[] cameraRotB;
    private static int[] tmpDelta;
    private static TextBox messageBox;
    /**
     * Flags read by drawPanels and drawBall. smashVisible shows the smash banner, and ballHit
     * replaces the ball sprite with its trail.
     */
    static boolean smashVisible;
    static boolean ballHit;
    /**
     * roundPoints is compared with bestScore for the star counter. On entering state 4, a higher
     * roundPoints is copied into bestScore before options are saved.
     */
    static int roundPoints;
    static int bestScore;
    /**
     * Star counter blink. blinkLimit is the number of frames between toggles, blinkTimer counts
     * them, and blinkFrame picks the star frame.
     */
    private static int blinkLimit;
    private static int blinkTimer;
    private static int blinkFrame;
    private static boolean blinkOn;
    /**
     * Cached "a-b" score string and its pixel width. They are rebuilt only when
     * scores[0]+scores[1] differs from scoreCache.
     */
    private String scoreText;
    private int scoreCache;
    private int scoreWidth;
    private BitmapFont labelFont;
    private BitmapFont scoreDigitsFont;
    /**
     * Screen offsets of the five aim markers from the human's projected position, in design units.
     * They are indexed by spinMode minus 1.
     */
    private static int[] aimOffsetX;
    private static int[] aimOffsetY;
    /**
     * Model matrix reused for each side's mesh. ballRotation is the per-side roll in 16.16, which
     * integratePlayer ramps between -56.0 and 56.0.
     */
    private static int[][] ballMatrix;
    private static int[] ballRotation;
    /**
     * Lean range of 5.0 and its reciprocal. 2^32 / 327680 = 13107, about 0.2 in 16.16, so distance
     * times invMaxDist gives distance / 5.
     */
    private static int maxBallDist;
    private static int invMaxDist;
    private static int twoFixed;
    private static int oneFixed;
    private static int[] ballOffset;
    private static int[] shadowPos;
    /**
     * Ten recent ball screen positions and sprite frames, newest at index 0. They shift by one
     * each time the ball is drawn.
     */
    private static int[] trailX;
    private static int[] trailY;
    private static int[] trailIndex;
    /**
     * True when the shadow sheet has no usable sprite. drawBall then skips the shadow.
     */
    private boolean noShadows;
    /**
     * Per-stage vertical position of the water strip, in design units converted by toScreenY.
     */
    private static final int[] stageYOffset;
    /**
     * Water scroll offset in pixels, or the frame index on stage 1. bgTick counts frames up to
     * bgTickLimit between steps.
     */
    private static int bgScrollX;
    private static int bgTick;
    private static int bgTickLimit;
    /**
     * Animation counters for the stage 0 butterfly and the stage 2 boat. On stage 2
     * butterflyCounter also counts the boat's frames, and londonBoatX and londonBoatY place
     * whichever sprite is shown.
     */
    private static int butterflyTick;
    private static int butterflyCounter;
    private static int butterflyRate;
    private static int londonRate;
    private static int butterflyFrame;
    private static int londonBoatX;
    private static int londonBoatY;
    private static int[] butterflyFrames;
    /**
     * Set while loadState rebuilds a match, so updateCameraMode leaves the music alone during the
     * restore.
     */
    private static boolean loadingState;
    
    /**
     * Loads every sheet, font, camera and mesh the screen uses, sizes the HUD panels, fills the
     * menu and then sets ready. It assigns static fields, so constructing it again overwrites the
     * shared sprites, panels and logic.
     */
    public MatchScreen() {
        this.fireballPos = new int[4];
        this.dustPos = new int[4];
        this.lastStage = -1;
        this.lastPhase = -1;
        this.scoreCache = -1;
        this.scoreWidth = -1;
        this.labelFont = Resources.labelFont;
        this.scoreDigitsFont = Resources.digitFont;
        this.noShadows = false;
        logic = new GameLogic();
        gameResources = new SpriteSheet("/game.is", false);
        gameResources.getSprite("replay");
        aimOnSprite = gameResources.getSprite("aim-on");
        aimOffSprite = gameResources.getSprite("aim-off");
        spinLeftSprite = gameResources.getSprite("spin-left");
        spinRightSprite = gameResources.getSprite("spin-right");
        spinBar = gameResources.getSprite("spinbar");
        powerBar = gameResources.getSprite("powerbar");
        impactSprite = gameResources.getSprite("impact");
        dustSprite = gameResources.getSprite("dust");
        volleyFile = new SpriteSheet("/volleystar.is", false);
        volleyStar = volleyFile.getSprite("volleystar");
        // The power bar sits half its own width from the left edge and is centered vertically. A
        // 20x100 bar on a 320 px high screen lands at x 10, y 110.
        powerBarBounds.width = powerBar.getFrameWidth(0);
        powerBarBounds.height = powerBar.getFrameHeight(0);
        powerBarBounds.x = (short)(powerBarBounds.width / 2);
        powerBarBounds.y = (short)(GameCore.screenHeight / 2 - powerBarBounds.height / 2);
        spinBarBounds.width = spinBar.getFrameWidth(0);
        spinBarBounds.height = spinBar.getFrameHeight(0);
        // The spin bar is centered horizontally. Its top is one and a half bar heights plus one
        // large-font line above the bottom, which leaves room for the score row drawn there.
        spinBarBounds.x = (short)(GameCore.screenWidth / 2 - spinBarBounds.width / 2);
        spinBarBounds.y = (short)(GameCore.screenHeight - spinBarBounds.height * 3 / 2 - Resources.largeFont.getHeight());
        textFile = new SpriteSheet("/gametext.is", true);
        // Without the gametext sprite the font falls back to Resources.largeFont, so textFont is
        // set either way.
        if (textFile.getSprite("gametext") != null) {
            textFont = new BitmapFont(textFile, "gametext");
            textFont.color = -1;
            textFont.spaceWidth = 8;
        }
        else {
            textFont = Resources.largeFont;
        }
        ballFile = new SpriteSheet("/balls.is", false);
        ballSprite = ballFile.getSprite("ball-white");
        fireballFile = new SpriteSheet("/fireballs.is", false);
        fireballSprite = fireballFile.getSprite("ball-fire");
        shadowFile = new SpriteSheet("/shadows.is", false);
        shadowSprite = shadowFile.getSprite("ball-shadow");
        // A missing shadow sprite, or one of zero width, turns shadow drawing off instead of
        // failing later in drawBall.
        if (shadowSprite == null || shadowSprite.getFrameWidth(0) == 0) {
            this.noShadows = true;
        }
        // loadCameras returns how many cameras it read. Only that many fov entries are rescaled
        // below.
        final int cameraCount = Renderer3D.loadCameras("/cameras.bin", 0, 6553);
        final int fovScale = FixedMath.parseFixed("1.32");
        // Each camera's field of view is multiplied by 1.32 in 16.16, so a fov of 1.0 becomes
        // about 1.32.
        for (int i = 0; i < cameraCount; ++i) {
            // 16.16 fixed-point multiply
            Renderer3D.fovs[i] = ((Renderer3D.fovs[i] ^ fovScale) & 0x8000000) != 0
                    ? -(int) ((long) -Renderer3D.fovs[i] * fovScale >> 16)
                    : (int) ((long) Renderer3D.fovs[i] * fovScale >> 16);
        }
        // Builds camera 0 now, so cameraMatrix holds the projected court corners before the first
        // frame.
        this.setCameraViewInternal(0);
        final InputStream resourceAsStream = Application.instance.getClass().getResourceAsStream("/modeldata.bin");
        // Reads four blocks in a fixed order: secondary indices, primary indices, secondary
        // vertices, primary vertices. An IOException is swallowed, which stops the reads and
        // leaves the remaining arrays unset.
        final DataInputStream stream = new DataInputStream(resourceAsStream);
        try {
            secondaryIndices = readShortArray(stream);
            primaryIndices = readShortArray(stream);
            secondaryPolys = readIntMatrix(stream);
            primaryPolys = readIntMatrix(stream);
        }
        catch (IOException ex) {}
        finally {
            try {
                stream.close();
            }
            catch (IOException ex) {}
        }
        logic.resetBallState();
        statusPanel = new TextBox();
        statusPanel.padding = 3;
        statusPanel.lineHeight = Resources.smallFont.getHeight() + 3;
        // Panel padding and side margin, converted from design units to screen pixels.
        panelPad = GameCore.toScreenY(30);
        margin = GameCore.toScreenX(8);
        maxNameWidth = 0;
        // Measures the names of opponents 0 to 14, so the name column fits the longest one.
        for (int i = 0; i < 15; ++i) {
            final String name = OpponentSelectScreen.getOpponentName(i);
            final short nameWidth;
            if ((nameWidth = Resources.smallFont.stringWidth(name)) > maxNameWidth) {
                maxNameWidth = nameWidth;
            }
        }
        hudFont = Resources.smallFont;
        // Minimum score panel height: the portrait height plus one small-font line plus padding
        // above and below. Each height update in onStateChanged keeps at least this value.
        scorePanelWidth = OpponentSelectScreen.portraits.getFrameHeight(0) + hudFont.getHeight() + (panelPad << 1);
        scorePanel = new TextBox();
        scorePanel.padding = 3;
        scorePanel.lineHeight = hudFont.getHeight() - 2;
        // Leaves a right-hand column for the opponent, sized to the larger of the longest name and
        // the portrait width plus 3. With a 240 px screen, margin 8 and a 60 px column, the panel
        // is 240 - 24 - 60 = 156 px wide.
        if (OpponentSelectScreen.portraits.getFrameWidth(0) > 0) {
            final int nameSpace = (maxNameWidth > OpponentSelectScreen.portraits.getFrameWidth(0) + 3) ? maxNameWidth : (OpponentSelectScreen.portraits.getFrameWidth(0) + 3);
            scorePanel.bounds.width = (short)(GameCore.screenWidth - margin * 3 - nameSpace);
        }
        else {
            scorePanel.bounds.width = (short)(GameCore.screenWidth - (margin << 1));
        }
        scorePanel.bounds.height = (short) scorePanelWidth;
        // Initial menu box: full width, 120 high and centered vertically. Here bottom acts as a
        // height, and onKeyPressed recomputes both values when the menu opens.
        gameMenu.bounds.right = (short) GameCore.screenWidth;
        gameMenu.bounds.left = 0;
        gameMenu.bounds.bottom = 120;
        gameMenu.bounds.top = (short)((GameCore.screenHeight - gameMenu.bounds.bottom) / 2);
        setMenuItemLabels();
        gameMenu.add(replayItem);
        gameMenu.add(quickPlayItem);
        gameMenu.add(cameraToggleItem);
        gameMenu.add(challengeItem);
        gameMenu.add(forceWinItem);
        gameMenu.add(unlockAllItem);
        gameMenu.listener = this;
        gameMenu.init();
        ready = true;
    }
    
    /**
     * Builds the menu labels from the string table and then lays the menu out, since label sizes
     * change. The sound item reuses the label object of GameMenuScreen.soundItem.
     */
    public static void setMenuItemLabels() {
        replayItem.label = new TextItem(Resources.largeFont, "" + Strings.get(155) + "");
        quickPlayItem.label = new TextItem(Resources.smallFont, "" + Strings.get(156) + "");
        cameraToggleItem.label = GameMenuScreen.soundItem.label;
        challengeItem.label = new TextItem(Resources.smallFont, "" + Strings.get(157) + "");
        forceWinItem.label = new TextItem(Resources.smallFont, "FORCE WIN");
        unlockAllItem.label = new TextItem(Resources.smallFont, "UNLOCK ALL");
        gameMenu.layout();
    }
    
    /**
     * Reads a short count, then that many signed bytes widened to short, so every entry lies in
     * -128..127. A negative count makes the array allocation throw NegativeArraySizeException.
     */
    private static short[] readShortArray(final DataInputStream dataInputStream) throws IOException {
        final short count = dataInputStream.readShort();
        final short[] array = new short[count];
        for (int i = 0; i < count; ++i) {
            array[i] = (short)dataInputStream.readByte();
        }
        return array;
    }
    
    /**
     * Reads a short row count, then three big-endian ints per row, giving a count-by-3 array.
     */
    private static int[][] readIntMatrix(final DataInputStream dataInputStream) throws IOException {
        final short count = dataInputStream.readShort();
        final int[][] array = new int[count][3];
        for (int i = 0; i < count; ++i) {
            array[i][0] = dataInputStream.readInt();
            array[i][1] = dataInputStream.readInt();
            array[i][2] = dataInputStream.readInt();
        }
        return array;
    }
    
    public final void setupScreen(final Screen widget) {
    }
    
    /**
     * Handles in-match menu choices and closes the menu for every item except the sound toggle.
     * Force win and unlock all set a 10-4 score with side 0 as the point winner and jump to state
     * 4. Unlock all also sets roundScores[0] to 2. Keys are cleared at the end so the selecting
     * press does not reach the game.
     */
    public final void onItemSelected(final Screen widget, final MenuItem item) {
        if (widget == gameMenu) {
            if (item == quickPlayItem) {
                menuOpen = false;
                // Reapplies music after the menu closes, so the stage track plays again.
                updateCameraForState();
            }
            if (item == challengeItem) {
                // Shows the dialog, then switches the app to screen 1.
                GameMenuScreen.instance.showDialog("" + Strings.get(62) + "", 23, 24, true);
                GameApp.setScreen(1);
                menuOpen = false;
            }
            if (item == forceWinItem) {
                forceWin = true;
                menuOpen = false;
                logic.pointReason = 5;
                logic.pointWinner = 0;
                logic.scores[0] = 10;
                logic.scores[1] = 4;
                showMessage("FORCE WIN", null);
                logic.setState(4);
            }
            if (item == unlockAllItem) {
                unlockAll = true;
                menuOpen = false;
                logic.pointReason = 5;
                logic.pointWinner = 0;
                roundScores[0] = 2;
                logic.scores[0] = 10;
                logic.scores[1] = 4;
                showMessage("UNLOCK ALL", null);
                logic.setState(4);
            }
            if (item == cameraToggleItem) {
                // This item toggles sound. It flips the shared flag, sets the icon frame (0 on, 1
                // off), applies the flag to Sound and calls Sound.play(0, 4, false).
                GameMenuScreen.soundOn = !GameMenuScreen.soundOn;
                GameMenuScreen.soundIcon.frame = (GameMenuScreen.soundOn ? 0 : 1);
                Sound.setEnabled(GameMenuScreen.soundOn);
                Sound.play(0, 4, false);
            }
        }
        GameCore.clearKeys();
    }
    
    /**
     * Prepares the stage images for currentStage and reloads the sheets. A stage change loads
     * everything through setCameraView(2). On the same stage only the water sprite is restored,
     * from the beach sheet on stage 1 or from a PNG otherwise. Exceptions are printed, so one
     * missing image does not stop the rest.
     */
    public final void load() {
        try {
            try {
                // lastPhase gets the stage as well, telling unload which stage-specific sprites
                // exist.
                if (this.lastStage != currentStage) {
                    this.lastStage = currentStage;
                    this.lastPhase = currentStage;
                    setCameraView(2);
                }
                else if (currentStage == 1) {
                    if (beachFile == null) {
                        beachFile = new SpriteSheet("/beachsea.is", true);
                    }
                    // Refetches the beach frame when the sprite is missing or its image has been
                    // released, as unload does.
                    if (waterBackground == null || (waterBackground != null && waterBackground.image == null)) {
                        waterBackground = beachFile.getSprite("beachsea");
                    }
                }
                else {
                    waterBackground = Sprite.load("/bg_water_" + currentStage + ".png");
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            gameResources.load();
            ballFile.load();
            fireballFile.load();
            shadowFile.load();
            textFile.load();
            volleyFile.load();
            smashImage = Sprite.load("/smash.png");
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Frees what load created: stage 0 or 2 extras chosen by lastPhase, then the water, the stage
     * images and the sheet images. Resetting lastStage forces the next load to rebuild the stage.
     */
    public final void unload() {
        try {
            if (this.lastPhase == 0) {
                butterflySprite.release();
            }
            else if (this.lastPhase == 2) {
                londonBoat.release();
                londonMask.release();
            }
            waterBackground.release();
            this.lastPhase = -1;
            this.lastStage = -1;
            background = null;
            cutscene = null;
            Application.collectGarbage();
            gameResources.unload();
            ballFile.unload();
            fireballFile.unload();
            shadowFile.unload();
            textFile.unload();
            volleyFile.unload();
            if (smashImage != null) {
                smashImage.release();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Acts only for n == 2, loading the bg_ and cutscene_ images for currentStage and setting up
     * that stage's animation. Stage 0 gets the butterfly with a random start delay of 0 to 15
     * frames. Stage 2 gets the boat, starting one width off the left edge and moving every 2
     * frames. Any other stage gets the animated beach sheet, stepping every 40 frames.
     */
    private static void setCameraView(final int n) {
        if (n == 2) {
            background = null;
            cutscene = null;
            background = SpriteSheet.loadImage("/bg_" + currentStage + ".png");
            cutscene = SpriteSheet.loadImage("/cutscene_" + currentStage + ".png");
            bgScrollX = 0;
            butterflyFrame = 0;
            if (currentStage == 0) {
                butterflyFile = new SpriteSheet("/butterfly.is", true);
                butterflySprite = butterflyFile.getSprite("butterfly");
                bgTickLimit = 4;
                butterflyRate = 1;
                butterflyCounter = GameLogic.randomInRange(0, 15);
                londonRate = GameLogic.randomInRange(1, 2);
                londonBoatX = 123;
                londonBoatY = GameCore.toScreenY(94);
                waterBackground = Sprite.load("/bg_water_" + currentStage + ".png");
            }
            else if (currentStage == 2) {
                londonBoat = Sprite.load("/londonboat.png");
                londonMask = Sprite.load("/londonmask.png");
                londonBoatX = -londonBoat.getFrameWidth(0);
                londonBoatY = GameCore.toScreenY(19);
                londonRate = 2;
                bgTickLimit = 4;
                waterBackground = Sprite.load("/bg_water_" + currentStage + ".png");
            }
            else {
                bgTickLimit = 40;
                beachFile = new SpriteSheet("/beachsea.is", true);
                waterBackground = beachFile.getSprite("beachsea");
            }
        }
    }
    
    /**
     * Starts a match on the given stage: rounds cleared, round marked as running, menu closed and
     * GameLogic reset. No images load here; load() loads them when it sees the changed stage.
     */
    public static void startStage(final int currentStage) {
        MatchScreen.currentStage = currentStage;
        roundScores[0] = 0;
        roundScores[1] = 0;
        roundOver = false;
        menuOpen = false;
        logic.resetMatch();
        Application.collectGarbage();
    }
    
    /**
     * Reapplies music for the current logic.gameState, for example after the menu opens or closes.
     */
    public static void updateCameraForState() {
        updateCameraMode(logic.gameState);
    }
    
    // Picks the music track for the given state; -1 means silence.
    private static void updateCameraMode(final int n) {
        // Leaves the music unchanged while loadState restores a match.
        if (loadingState) {
            return;
        }
        // Silence when sound is off or the menu is open. Otherwise it plays track 5 +
        // currentStage, or in state 5 track 1 if side 0 won the match and track 3 if not. For
        // example, stage 2 plays track 7 during play.
        int track;
        if (!GameMenuScreen.soundOn) {
            track = -1;
        }
        else if (menuOpen) {
            track = -1;
        }
        else {
            int stageTrack = 5 + currentStage;
            if (n == 5) {
                stageTrack = ((logic.matchWinner == 0) ? 1 : 3);
            }
            track = stageTrack;
        }
        if (track != -1) {
            // Starts the track only when it is not already current, so repeated calls keep it
            // going. Tracks 1 and 3 get false as the third argument; the others get true.
            if (Sound.current != track) {
                Sound.play(0, track, track != 1 && track != 3);
            }
        }
        else {
            Sound.stop(0);
        }
    }
    
    /**
     * True while a round runs: roundOver is false and a stage has been chosen.
     */
    public static boolean isPlaying() {
        return !roundOver && currentStage != -1;
    }
    
    /**
     * True only after a round has ended and its result has been confirmed in state 5.
     */
    public static boolean isRoundOver() {
        return roundOver && resultPending;
    }
    
    /**
     * Credits the round to logic.matchWinner (0 or 1) and waits for confirmation in state 5.
     */
    public static void addRoundPoint() {
        ++roundScores[logic.matchWinner];
        roundOver = true;
        resultPending = false;
    }
    
    /**
     * Maps opponent index n from 0 to 14 to string id 96 + 4n; for example, opponent 3 gives 108.
     * Out-of-range values give an empty string. The win and loss texts in onStateChanged use the
     * neighbouring ids 98 + 4n and 97 + 4n.
     */
    private static String getScoreText(final int n) {
        switch (n) {
            case 0: {
                return "" + Strings.get(96) + "";
            }
            case 1: {
                return "" + Strings.get(100) + "";
            }
            case 2: {
                return "" + Strings.get(104) + "";
            }
            case 3: {
                return "" + Strings.get(108) + "";
            }
            case 4: {
                return "" + Strings.get(112) + "";
            }
            case 5: {
                return "" + Strings.get(116) + "";
            }
            case 6: {
                return "" + Strings.get(120) + "";
            }
            case 7: {
                return "" + Strings.get(124) + "";
            }
            case 8: {
                return "" + Strings.get(128) + "";
            }
            case 9: {
                return "" + Strings.get(132) + "";
            }
            case 10: {
                return "" + Strings.get(136) + "";
            }
            case 11: {
                return "" + Strings.get(140) + "";
            }
            case 12: {
                return "" + Strings.get(144) + "";
            }
            case 13: {
                return "" + Strings.get(148) + "";
            }
            case 14: {
                return "" + Strings.get(152) + "";
            }
            default: {
                return "";
            }
        }
    }
    
    /**
     * Resets per-state values when logic enters state n, and refreshes the music and the challenge
     * text panel. Bit 0x10 is cleared from keyState first, so a press still held is not read again
     * as a new press.
     */
    public static void onStateChanged(final int n) {
        GameCore.keyState &= ~0x10;
        switch (n) {
            case 0: {
                updateCameraMode(n);
                // In challenge mode, before any round is won, the panel shows the opponent's intro
                // text. Its height grows to fit the text but stays at least scorePanelWidth.
                if (GameMenuScreen.gameMode == 1 && roundScores[0] + roundScores[1] == 0) {
                    scorePanel.clear();
                    scorePanel.addText(hudFont, getScoreText(GameLogic.difficultyLevels[1]));
                    scorePanel.layout();
                    scorePanel.bounds.height = (short) (scorePanelWidth > scorePanel.contentBounds.height ? scorePanelWidth : (int) scorePanel.contentBounds.height);
                    return;
                }
                break;
            }
            case 1: {
                updateCameraMode(n);
                // Serve setup: a 2.0 countdown, then both sides' spin input, velocities and
                // effects are cleared before GameLogic prepares the serve and the ball.
                kickoffTimer = 131072;
                spinState = 0;
                spinMode[0] = 0;
                spinMode[1] = 0;
                spinAngles[0] = 0;
                spinAngles[1] = 0;
                spinPower[0] = 0;
                spinPower[1] = 0;
                logic.prepareServe();
                logic.resetBallState();
                playerVelX[0] = 0;
                playerVelY[0] = 0;
                playerVelZ[0] = 0;
                playerVelX[1] = 0;
                playerVelY[1] = 0;
                playerVelZ[1] = 0;
                hitSpinFlag = false;
                spinLatch = false;
                fireballTimer = -1;
                dustTimer = -1;
                // For a human-side server, picks a random target x as a whole number from
                // randomInRange(-10, 10), shifted into 16.16 (3 becomes 196608). updateGame serves
                // once the side reaches it.
                if (GameLogic.isHumanSide(logic.servingSide)) {
                    GameLogic.predictedPositions[logic.servingSide][0] = GameLogic.randomInRange(-10, 10) < 0 ? -(-GameLogic.randomInRange(-10, 10) << 16)
                            : GameLogic.randomInRange(-10, 10) << 16;
                    return;
                }
                break;
            }
            case 2: {
                return;
            }
            case 3: {
                // Replay restarts from the beginning of the recording.
                stageTime = 0;
                segment = 0;
                return;
            }
            case 4: {
                // Keeps the higher point count, clears the hit effects and then saves options.
                if (roundPoints > bestScore) {
                    bestScore = roundPoints;
                }
                ballHit = false;
                smashVisible = false;
                GameApp.saveOptions();
                return;
            }
            case 5: {
                updateCameraMode(n);
                // With no panel text yet and neither side at 2 rounds, the intro text is used.
                // Otherwise a side that reached 2 rounds gets the win text (98 + 4n) or the loss
                // text (97 + 4n); opponent 1 gives 102 or 101.
                if (scorePanel.items.isEmpty() && roundScores[0] <= 1 && roundScores[1] <= 1) {
                    scorePanel.clear();
                    scorePanel.addText(hudFont, getScoreText(GameLogic.difficultyLevels[1]));
                    scorePanel.layout();
                    scorePanel.bounds.height = (short) (scorePanelWidth > scorePanel.contentBounds.height ? scorePanelWidth : (int) scorePanel.contentBounds.height);
                    return;
                }
                if (roundScores[0] == 2) {
                    scorePanel.clear();
                    final TextBox panel = scorePanel;
                    final BitmapFont font = hudFont;
                    String scoreText;
                    switch (GameLogic.difficultyLevels[1]) {
                        case 0: {
                            scoreText = "" + Strings.get(98) + "";
                            break;
                        }
                        case 1: {
                            scoreText = "" + Strings.get(102) + "";
                            break;
                        }
                        case 2: {
                            scoreText = "" + Strings.get(106) + "";
                            break;
                        }
                        case 3: {
                            scoreText = "" + Strings.get(110) + "";
                            break;
                        }
                        case 4: {
                            scoreText = "" + Strings.get(114) + "";
                            break;
                        }
                        case 5: {
                            scoreText = "" + Strings.get(118) + "";
                            break;
                        }
                        case 6: {
                            scoreText = "" + Strings.get(122) + "";
                            break;
                        }
                        case 7: {
                            scoreText = "" + Strings.get(126) + "";
                            break;
                        }
                        case 8: {
                            scoreText = "" + Strings.get(130) + "";
                            break;
                        }
                        case 9: {
                            scoreText = "" + Strings.get(134) + "";
                            break;
                        }
                        case 10: {
                            scoreText = "" + Strings.get(138) + "";
                            break;
                        }
                        case 11: {
                            scoreText = "" + Strings.get(142) + "";
                            break;
                        }
                        case 12: {
                            scoreText = "" + Strings.get(146) + "";
                            break;
                        }
                        case 13: {
                            scoreText = "" + Strings.get(150) + "";
                            break;
                        }
                        case 14: {
                            scoreText = "" + Strings.get(154) + "";
                            break;
                        }
                        default: {
                            scoreText = "";
                            break;
                        }
                    }
                    panel.addText(font, scoreText);
                    scorePanel.layout();
                    scorePanel.bounds.height = (short) (scorePanelWidth > scorePanel.contentBounds.height ? scorePanelWidth : (int) scorePanel.contentBounds.height);
                    return;
                }
                if (roundScores[1] == 2) {
                    scorePanel.clear();
                    final TextBox panel = scorePanel;
                    final BitmapFont font = hudFont;
                    String scoreText;
                    switch (GameLogic.difficultyLevels[1]) {
                        case 0: {
                            scoreText = "" + Strings.get(97) + "";
                            break;
                        }
                        case 1: {
                            scoreText = "" + Strings.get(101) + "";
                            break;
                        }
                        case 2: {
                            scoreText = "" + Strings.get(105) + "";
                            break;
                        }
                        case 3: {
                            scoreText = "" + Strings.get(109) + "";
                            break;
                        }
                        case 4: {
                            scoreText = "" + Strings.get(113) + "";
                            break;
                        }
                        case 5: {
                            scoreText = "" + Strings.get(117) + "";
                            break;
                        }
                        case 6: {
                            scoreText = "" + Strings.get(121) + "";
                            break;
                        }
                        case 7: {
                            scoreText = "" + Strings.get(125) + "";
                            break;
                        }
                        case 8: {
                            scoreText = "" + Strings.get(129) + "";
                            break;
                        }
                        case 9: {
                            scoreText = "" + Strings.get(133) + "";
                            break;
                        }
                        case 10: {
                            scoreText = "" + Strings.get(137) + "";
                            break;
                        }
                        case 11: {
                            scoreText = "" + Strings.get(141) + "";
                            break;
                        }
                        case 12: {
                            scoreText = "" + Strings.get(145) + "";
                            break;
                        }
                        case 13: {
                            scoreText = "" + Strings.get(149) + "";
                            break;
                        }
                        case 14: {
                            scoreText = "" + Strings.get(153) + "";
                            break;
                        }
                        default: {
                            scoreText = "";
                            break;
                        }
                    }
                    panel.addText(font, scoreText);
                    scorePanel.layout();
                    scorePanel.bounds.height = (short) (scorePanelWidth > scorePanel.contentBounds.height ? scorePanelWidth : (int) scorePanel.contentBounds.height);
                }
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Moves side `player` toward GameLogic.predictedPositions[player] and, once it is in place,
     * charges a shot. From the getAiTable stats it reads [0] as top speed, [1] as acceleration and
     * [3] as charge rate, each scaled by dt where it is a rate. It finishes through
     * integratePlayer like the human side.
     */
    public final void updateComputer(final int dt, final int player) {
        logic.updatePredictions(player);
        final int[] stats = GameLogic.getAiTable(player);
        final int[] target = GameLogic.predictedPositions[player];
        final int accel = (int)((long)stats[1] * dt >> 16);
        // Friction is 12.0 times dt. At dt 4096 (1/16) that is 49152, which is subtracted from the
        // speed, or the speed is zeroed if it is smaller.
        final int friction = (int)(786432L * dt >> 16);
        if (((playerVelX[player] < 0) ? (-playerVelX[player]) : playerVelX[player]) < friction) {
            playerVelX[player] = 0;
        }
        else {
            playerVelX[player] -= ((playerVelX[player] > 0) ? 1 : ((playerVelX[player] < 0) ? -1 : 0)) * friction;
        }
        int distance;
        // Within 0.5 (32768) of the target x the side stops and its paddleSpeed comes from
        // computeAngle(target). Farther away it accelerates toward the target.
        if ((distance = ((logic.playerPositions[player][0] - target[0] < 0) ? (-(logic.playerPositions[player][0] - target[0])) : (logic.playerPositions[player][0] - target[0]))) < 32768) {
            distance = 0;
            playerVelX[player] = 0;
            logic.paddleSpeed[player] = GameLogic.computeAngle(target);
        }
        else {
            if (logic.playerPositions[player][0] < target[0]) {
                playerVelX[player] += accel;
            }
            if (logic.playerPositions[player][0] > target[0]) {
                playerVelX[player] -= accel;
            }
        }
        // Overshoot handling: moving further right past the target stops at once, while moving
        // further left past it only halves the speed.
        if (logic.playerPositions[player][0] > target[0] && playerVelX[player] > 0) {
            playerVelX[player] = 0;
        }
        if (logic.playerPositions[player][0] < target[0] && playerVelX[player] < 0) {
            playerVelX[player] /= 2;
        }
        final int maxSpeed = stats[0];
        playerVelX[player] = ((playerVelX[player] < -maxSpeed) ? (-maxSpeed) : ((playerVelX[player] > maxSpeed) ? maxSpeed : playerVelX[player]));
        // distance was made non-negative above, so this test means closer than 16 (about 0.00024).
        if (distance > -16 && distance < 16) {
            logic.paddleSpeed[player] = GameLogic.computeAngle(target);
        }
        // Charging runs only when the ball is on this side, the move timer has run out, the phase
        // is not negative and the side is in place.
        if (logic.moveTimer[player] <= 0 && logic.currentSide == player && logic.phase >= 0 && distance > -16 && distance < 16) {
            // With no shot chosen yet, predictBallPath picks one, and its shotType becomes this
            // side's spinMode with the spin reset.
            if (GameLogic.shotType == 0) {
                logic.predictBallPath(player);
                spinAngles[player] = 0;
                spinMode[player] = GameLogic.shotType;
            }
            final int lobCharge = (int)(163840L * dt >> 16);
            final int charge = (int)((long)stats[3] * dt >> 16);
            // Kinds other than 2 and 3 charge at stats[3] up to maxPower. Kind 1 at full power
            // then adds spin toward -1.0 for aiTarget 2 or toward 1.0 for aiTarget 3. Kinds 2 and
            // 3 charge at 2.5 per unit time up to maxLobPower.
            if (GameLogic.shotType != 2 && GameLogic.shotType != 3) {
                spinPower[player] += charge;
                spinPower[player] = spinPower[player] < 0 ? 0 : spinPower[player] > GameLogic.maxPower ? GameLogic.maxPower : spinPower[player];
                if (GameLogic.shotType == 1 && spinPower[player] >= GameLogic.maxPower) {
                    // Spin step is 1.5 times the lob charge. At dt 4096 the lob charge is 10240
                    // and the step is 15360.
                    final int spinStep = ((lobCharge ^ 0x18000) & 0x8000000) != 0 ? -(int) (-lobCharge * 98304L >> 16) : (int) (lobCharge * 98304L >> 16);
                    if (GameLogic.aiTarget == 2) {
                        spinAngles[player] = spinAngles[player] - spinStep < -65536 ? -65536 : spinAngles[player] - spinStep > 0 ? 0 : spinAngles[player] - spinStep;
                    }
                    else if (GameLogic.aiTarget == 3) {
                        spinAngles[player] = spinAngles[player] + spinStep < 0 ? 0 : spinAngles[player] + spinStep > 65536 ? 65536 : spinAngles[player] + spinStep;
                    }
                }
            }
            else {
                spinPower[player] += lobCharge;
                spinPower[player] = spinPower[player] < 0 ? 0 : spinPower[player] > GameLogic.maxLobPower ? GameLogic.maxLobPower : spinPower[player];
            }
            // aiPanic accumulates the time this side spends charging.
            GameLogic.aiPanic += dt;
        }
        integratePlayer(dt, player);
    }
    
    /**
     * Per-frame input for side 0, run as the four-phase machine in spinState. keyState bits 0xA2
     * push the x velocity down and 0x144 push it up. stats come from getAiTable(0), the same table
     * layout the computer side uses. It ends through integratePlayer.
     */
    public final void updateHuman(final int dt) {
        final int[] stats = GameLogic.getAiTable(0);
        final int accel = (int)((long)stats[1] * dt >> 16);
        final int friction = (int)(786432L * dt >> 16);
        // Phase 0: free movement with friction, plus an assist toward the predicted point.
        if (spinState == 0) {
            if (((playerVelX[0] < 0) ? (-playerVelX[0]) : playerVelX[0]) < friction) {
                playerVelX[0] = 0;
            }
            else {
                playerVelX[0] -= ((playerVelX[0] > 0) ? 1 : ((playerVelX[0] < 0) ? -1 : 0)) * friction;
            }
            if ((GameCore.keyState & 0xA2) != 0) {
                playerVelX[0] -= accel;
            }
            if ((GameCore.keyState & 0x144) != 0) {
                playerVelX[0] += accel;
            }
            // Depth movement with bits 8 and 1 is allowed only in state 1.
            if (logic.gameState == 1) {
                if (((playerVelY[0] < 0) ? (-playerVelY[0]) : playerVelY[0]) < friction) {
                    playerVelY[0] = 0;
                }
                else {
                    playerVelY[0] -= ((playerVelY[0] > 0) ? 1 : ((playerVelY[0] < 0) ? -1 : 0)) * friction;
                }
                if ((GameCore.keyState & 8) != 0) {
                    playerVelY[0] -= accel;
                }
                if ((GameCore.keyState & 1) != 0) {
                    playerVelY[0] += accel;
                }
            }
            int gap;
            // Assist: while the ball is on side 0 with negative y, and the predicted x is within
            // half of reachRange, the paddle accelerates toward it.
            if (logic.currentSide == 0 && logic.phase >= 0 && logic.ballPos[1] < 0 && logic.gameState > 1
                    && ((gap = logic.predictedPos[0] - logic.playerPositions[0][0]) < 0 ? -gap : gap) < GameLogic.reachRange >> 1) {
                if (gap < 0) {
                    playerVelX[0] -= accel;
                }
                else {
                    playerVelX[0] += accel;
                }
            }
            final int maxSpeed = stats[0];
            playerVelX[0] = ((playerVelX[0] < -maxSpeed) ? (-maxSpeed) : ((playerVelX[0] > maxSpeed) ? maxSpeed : playerVelX[0]));
            int offset;
            if (logic.currentSide == 0 && playerVelX[0] != 0 && logic.ballVel[1] != 0 && logic.gameState > 1
                    && ((offset = logic.predictedPos[0] - logic.playerPositions[0][0]) > 0 ? 1 : offset < 0 ? -1 : 0)
                    == (playerVelX[0] > 0 ? 1 : playerVelX[0] < 0 ? -1 : 0)) {
                // The test below compares the paddle's arrival time (offset over scaled speed)
                // with the ball's arrival time (y gap over y speed). Offset 1.0 at speed 4.0 gives
                // 0.25, against a 3.0 gap at 6.0 giving 0.5, so the phase advances.
                final int ballSpeed = logic.ballVel[1];
                final int ballDistance = logic.playerPositions[0][1] - logic.ballPos[1];
                // switch to the aiming phase once the player arrives before the ball
                if ((int)(((long)offset << 16) / logic.scaleByPosition(0, playerVelX[0]))
                        < (int)(((long)ballDistance << 16) / ballSpeed)) {
                    spinState = 1;
                    spinLatch = true;
                }
            }
            // Cleared every frame in phase 0; only phases 1 and 2 set it.
            hitSpinFlag = false;
        }
        else if (spinState == 1) {
            // Phase 1: keys move the paddle at acceleration minus friction, and overshooting
            // halves the speed and sets hitSpinFlag. Within reachRange the phase advances to 2.
            // Power and spin are held at zero until then.
            final int offset = logic.predictedPos[0] - logic.playerPositions[0][0];
            if ((GameCore.keyState & 0xA2) != 0) {
                playerVelX[0] -= accel - friction;
            }
            if ((GameCore.keyState & 0x144) != 0) {
                playerVelX[0] += accel - friction;
            }
            final int maxSpeed = stats[0];
            playerVelX[0] = ((playerVelX[0] < -maxSpeed) ? (-maxSpeed) : ((playerVelX[0] > maxSpeed) ? maxSpeed : playerVelX[0]));
            playerVelX[1] = ((playerVelX[1] < -maxSpeed) ? (-maxSpeed) : ((playerVelX[1] > maxSpeed) ? maxSpeed : playerVelX[1]));
            if (offset < 0 && playerVelX[0] > 0) {
                playerVelX[0] /= 2;
                hitSpinFlag = true;
            }
            if (offset > 0 && playerVelX[0] < 0) {
                playerVelX[0] /= 2;
                hitSpinFlag = true;
            }
            if (((offset < 0) ? (-offset) : offset) < GameLogic.reachRange) {
                spinState = 2;
            }
            spinPower[0] = 0;
            spinAngles[0] = 0;
        }
        else if (spinState == 2) {
            // Phase 2: overshooting stops the paddle outright.
            final int offset;
            if ((offset = logic.predictedPos[0] - logic.playerPositions[0][0]) < 0 && playerVelX[0] > 0) {
                playerVelX[0] = 0;
                hitSpinFlag = true;
            }
            if (offset > 0 && playerVelX[0] < 0) {
                playerVelX[0] = 0;
                hitSpinFlag = true;
            }
            // The latch from phase 1 holds until every key in 0x1E6 is up.
            if (spinLatch && (GameCore.keyState & 0x1E6) == 0) {
                spinLatch = false;
            }
            if (!spinLatch) {
                // (key ^ prev) & prev keeps bits that were held last frame and are released now;
                // prev 0x10 with key 0 gives 0x10. Such a release, with a shot kind chosen and
                // hitSpinFlag set, moves to phase 3.
                if (((GameCore.keyState ^ GameCore.prevKeyState) & GameCore.prevKeyState & 0x1F) != 0) {
                    if (spinMode[0] != 0 && hitSpinFlag) {
                        spinState = 3;
                    }
                }
                else {
                    // Held keys choose the shot kind in this priority: 0x10 kind 1 (charges at
                    // stats[3] and shows the smash banner), 2 kind 2 and 4 kind 3 (charge at 2.5),
                    // then 1 kind 4 and 8 kind 5 (stats[3]). Power is clamped to 0..1.0.
                    final int charge = (int)((long)stats[3] * dt >> 16);
                    final int lobCharge = (int)(163840L * dt >> 16);
                    if ((GameCore.keyState & 0x10) != 0) {
                        smashVisible = true;
                        spinMode[0] = 1;
                        spinPower[0] += charge;
                    }
                    else if ((GameCore.keyState & 2) != 0) {
                        spinMode[0] = 2;
                        spinPower[0] += lobCharge;
                    }
                    else if ((GameCore.keyState & 4) != 0) {
                        spinMode[0] = 3;
                        spinPower[0] += lobCharge;
                    }
                    else if ((GameCore.keyState & 1) != 0) {
                        spinMode[0] = 4;
                        spinPower[0] += charge;
                    }
                    else if ((GameCore.keyState & 8) != 0) {
                        spinMode[0] = 5;
                        spinPower[0] += charge;
                    }
                    spinPower[0] = ((spinPower[0] < 0) ? 0 : ((spinPower[0] > 65536) ? 65536 : spinPower[0]));
                }
            }
            spinAngles[0] = 0;
        }
        else {
            // Phase 3: friction only. The latch clears on a key release or when no key in 0x1F is
            // held.
            if (((playerVelX[0] < 0) ? (-playerVelX[0]) : playerVelX[0]) < friction) {
                playerVelX[0] = 0;
            }
            else {
                playerVelX[0] -= ((playerVelX[0] > 0) ? 1 : ((playerVelX[0] < 0) ? -1 : 0)) * friction;
            }
            if (spinLatch && (((GameCore.keyState ^ GameCore.prevKeyState) & GameCore.prevKeyState & 0x1F) != 0 || (GameCore.keyState & 0x1F) == 0)) {
                spinLatch = false;
            }
            if (!spinLatch) {
                // Bits 2 and 4 steer spin at stats[5] per unit time, 1.5 times faster for kind 1,
                // clamped to ±1.0. While the ball is on side 1 with pointReason 0, the spin is
                // copied into logic.spinVel[0], scaled by stats[4].
                final int spinRate = (int)((long)stats[5] * dt >> 16);
                final int spinStep = spinMode[0] == 1
                        ? ((spinRate ^ 0x18000) & 0x8000000) != 0 ? -(int) (-spinRate * 98304L >> 16)
                        : (int) (spinRate * 98304L >> 16) : spinRate;
                if ((GameCore.keyState & 2) != 0) {
                    spinAngles[0] -= spinStep;
                }
                if ((GameCore.keyState & 4) != 0) {
                    spinAngles[0] += spinStep;
                }
                spinAngles[0] = ((spinAngles[0] < -65536) ? -65536 : ((spinAngles[0] > 65536) ? 65536 : spinAngles[0]));
                if (logic.currentSide == 1 && logic.pointReason == 0) {
                    logic.spinVel[0] = ((spinAngles[0] ^ stats[4]) & 0x8000000) != 0 ? -(int) ((long) -spinAngles[0] * stats[4] >> 16)
                            : (int) ((long) spinAngles[0] * stats[4] >> 16);
                }
            }
        }
        // After an overshoot, while the ball is on side 0, the paddle is nudged back at a quarter
        // of the acceleration. Once within 1/16 (4096) of the predicted x it stops.
        if (hitSpinFlag && logic.currentSide == 0) {
            int offset;
            if (((offset = logic.playerPositions[0][0] - logic.predictedPos[0]) < 0 ? (-offset) : offset) > 4096) {
                if (offset < 0) {
                    playerVelX[0] += accel / 4;
                }
                else {
                    playerVelX[0] -= accel / 4;
                }
            }
            else {
                playerVelX[0] = 0;
            }
        }
        integratePlayer(dt, 0);
    }
    
    /**
     * Turns a side's velocities into GameLogic position values. Outside state 1, with a
     * non-negative phase, the y and z axes chase the target at acceleration 32.0 and friction 12.0
     * per unit time until within 0.25. Each axis then locks through netFlags or floorFlags once
     * the phase is above 0. All three axes clamp to ±1.0, except that y is capped at 0 in state 1
     * and z floored at 0 when isPlayerInCourt.
     */
    private static void integratePlayer(final int dt, final int player) {
        int[] target;
        // Human sides chase their GameLogic.predictedPositions entry; any other side chases
        // logic.predictedPos.
        if (GameLogic.isHumanSide(player)) {
            target = GameLogic.predictedPositions[player];
        }
        else {
            target = logic.predictedPos;
        }
        if (logic.gameState != 1) {
            // A negative phase freezes y and z.
            if (logic.phase < 0) {
                playerVelY[player] = 0;
                playerVelZ[player] = 0;
            }
            else {
                final int accel = (int)(2097152L * dt >> 16);
                final int friction = (int)(786432L * dt >> 16);
                if (!logic.netFlags[player]) {
                    if (((playerVelY[player] < 0) ? (-playerVelY[player]) : playerVelY[player]) < friction) {
                        playerVelY[player] = 0;
                    }
                    else {
                        playerVelY[player] -= ((playerVelY[player] > 0) ? 1 : ((playerVelY[player] < 0) ? -1 : 0)) * friction;
                    }
                    if (logic.currentSide == player) {
                        int offset;
                        if (((offset = target[1] - logic.playerPositions[player][1]) < 0 ? -offset : offset) > 16384) {
                            if (offset > 0) {
                                playerVelY[player] += accel;
                            }
                            else {
                                playerVelY[player] -= accel;
                            }
                        }
                        else {
                            playerVelY[player] = 0;
                        }
                        // Velocity pointing away from the target is zeroed, so the side stops at
                        // the target instead of drifting past it.
                        if (offset < 0 && playerVelY[player] > 0) {
                            playerVelY[player] = 0;
                        }
                        if (offset > 0 && playerVelY[player] < 0) {
                            playerVelY[player] = 0;
                        }
                        // Once y settles after the phase has started, netFlags locks it, and later
                        // frames skip both its friction and its integration.
                        if (playerVelY[player] == 0 && logic.phase > 0) {
                            logic.netFlags[player] = true;
                        }
                    }
                }
                if (!logic.floorFlags[player]) {
                    if (((playerVelZ[player] < 0) ? (-playerVelZ[player]) : playerVelZ[player]) < friction) {
                        playerVelZ[player] = 0;
                    }
                    else {
                        playerVelZ[player] -= ((playerVelZ[player] > 0) ? 1 : ((playerVelZ[player] < 0) ? -1 : 0)) * friction;
                    }
                    if (logic.currentSide == player) {
                        int offset;
                        if (((offset = target[2] - logic.playerPositions[player][2]) < 0 ? -offset : offset) > 16384) {
                            if (offset > 0) {
                                playerVelZ[player] += accel;
                            }
                            else {
                                playerVelZ[player] -= accel;
                            }
                        }
                        else {
                            playerVelZ[player] = 0;
                        }
                        if (offset < 0 && playerVelZ[player] > 0) {
                            playerVelZ[player] = 0;
                        }
                        if (offset > 0 && playerVelZ[player] < 0) {
                            playerVelZ[player] = 0;
                        }
                        if (playerVelZ[player] == 0 && logic.phase > 0) {
                            logic.floorFlags[player] = true;
                        }
                    }
                }
            }
        }
        // Bounds for the y and z integration below.
        final int maxY = (logic.gameState == 1) ? 0 : 65536;
        final int minZ = logic.isPlayerInCourt(player) ? 0 : -65536;
        // x integrates unless bounceFlags is set. A velocity of 2.0 at dt 1/16 adds 0.125 to
        // paddleSpeed.
        if (!logic.bounceFlags[player]) {
            final int step = ((playerVelX[player] ^ dt) & 0x8000000) != 0 ? -(int) ((long) -playerVelX[player] * dt >> 16)
                    : (int) ((long) playerVelX[player] * dt >> 16);
            logic.paddleSpeed[player] = logic.paddleSpeed[player] + step < -65536 ? -65536
                    : logic.paddleSpeed[player] + step > 65536 ? 65536 : logic.paddleSpeed[player] + step;
        }
        if (!logic.netFlags[player]) {
            // Side 1's y velocity enters with its sign flipped.
            final int velocity = (player == 0) ? playerVelY[player] : (-playerVelY[player]);
            final int step = ((velocity ^ dt) & 0x8000000) != 0 ? -(int) ((long) -velocity * dt >> 16)
                    : (int) ((long) velocity * dt >> 16);
            logic.spinFactor[player] = logic.spinFactor[player] + step < -65536 ? -65536
                    : logic.spinFactor[player] + step > maxY ? maxY : logic.spinFactor[player] + step;
        }
        if (!logic.floorFlags[player]) {
            final int step = ((playerVelZ[player] ^ dt) & 0x8000000) != 0 ? -(int) ((long) -playerVelZ[player] * dt >> 16)
                    : (int) ((long) playerVelZ[player] * dt >> 16);
            logic.verticalSpin[player] = logic.verticalSpin[player] + step < minZ ? minZ
                    : logic.verticalSpin[player] + step > 65536 ? 65536 : logic.verticalSpin[player] + step;
        }
        // Roll ramps at 512.0 per unit time, toward 56.0 while paddleSpeed is positive and toward
        // -56.0 otherwise. At dt 1/16 that is 32.0 per frame.
        if (logic.paddleSpeed[player] > 0 && ballRotation[player] < 3670016) {
            ballRotation[player] += ((0x2000000 ^ dt) & 0x8000000) != 0 ? -(int) (-33554432L * dt >> 16) : (int) (33554432L * dt >> 16);
            if (ballRotation[player] > 3670016) {
                ballRotation[player] = 3670016;
            }
        }
        if (logic.paddleSpeed[player] <= 0 && ballRotation[player] > -3670016) {
            ballRotation[player] -= ((0x2000000 ^ dt) & 0x8000000) != 0 ? -(int) (-33554432L * dt >> 16) : (int) (33554432L * dt >> 16);
            if (ballRotation[player] < -3670016) {
                ballRotation[player] = -3670016;
            }
        }
    }
    
    /**
     * Commits side n's chosen shot to GameLogic: spin times stats[4] into spinVel[0], power times
     * stats[2] into swingPower, and the kind into shotType. Kinds 2 and 3 pass their raw power
     * instead. Power 0.5 with stats[2] of 2.0 gives swingPower 1.0.
     */
    public static void applyPlayerSpin(final int n) {
        final int[] stats = GameLogic.getAiTable(n);
        final int spin = ((spinAngles[n] ^ stats[4]) & 0x8000000) != 0 ? -(int) ((long) -spinAngles[n] * stats[4] >> 16)
                : (int) ((long) spinAngles[n] * stats[4] >> 16);
        logic.spinVel[0] = spin;
        if (spinMode[n] != 2 && spinMode[n] != 3) {
            GameLogic.swingPower = (int)((long)spinPower[n] * stats[2] >> 16);
        }
        else {
            GameLogic.swingPower = spinPower[n];
        }
        GameLogic.shotType = spinMode[n];
    }
    
    /**
     * Clears side n's shot after use and restarts the impact animation. For side 1 the human
     * returns to phase 0 with the latch set. For side 0 the human enters phase 3 with the latch
     * set. If already in phase 3 with kind 1, keys and spin are cleared and the latch is set.
     */
    public static void resetPlayerState(final int n) {
        spinPower[n] = 0;
        if (n == 1) {
            spinState = 0;
            spinLatch = true;
        }
        else if (spinState != 3) {
            spinState = 3;
            spinLatch = true;
        }
        else if (spinState == 3 && spinMode[n] == 1) {
            spinLatch = true;
            GameCore.keyState = 0;
            spinAngles[n] = 0;
        }
        spinMode[n] = 0;
        GameLogic.shotType = 0;
        fireballTimer = 0;
        fireballElapsed = 0;
    }
    
    /**
     * Restarts the dust animation from frame 0.
     */
    public static void clearTimers() {
        dustTimer = 0;
        dustElapsed = 0;
    }
    
    /**
     * Only side 1 has an effect: the human returns to phase 0 and the smash banner hides.
     */
    public static void resetHumanSpin(final int n) {
        if (n == 1) {
            spinState = 0;
            smashVisible = false;
        }
    }
    
    /**
     * One frame of match logic, skipped entirely while the menu is open. It advances the effect
     * animations, handles keys and movement for logic.gameState, and ends with
     * logic.updatePhysics. Key 16 moves states along, and key 65536 starts a replay when history
     * exists.
     */
    protected final void updateGame() {
        if (menuOpen) {
            return;
        }
        // The frame is elapsed time times 16 with the fraction dropped, so 1.0 of time gives 16
        // frames; 8192 elapsed gives frame 2. Past the last frame the timer returns to -1 and
        // drawing stops.
        if (fireballTimer != -1 && (fireballTimer = (fireballElapsed += Application.timeStep) << 4 < 0 ? -(-(fireballElapsed << 4) >> 16) : fireballElapsed << 4 >> 16) >= impactSprite.frameCount) {
            fireballTimer = -1;
        }
        if (dustTimer != -1 && (dustTimer = (dustElapsed += Application.timeStep) << 4 < 0 ? -(-(dustElapsed << 4) >> 16) : dustElapsed << 4 >> 16) >= dustSprite.frameCount) {
            dustTimer = -1;
        }
        final int frameTime = Application.timeStep;
        switch (logic.gameState) {
            case 0: {
                // Leaving state 0 needs key 16 after more than 1.0 in the state, and only in
                // single-player.
                if (GameCore.isKeyJustPressed(16) && logic.elapsedTime > 65536 && GameLogic.isSingleplayer()) {
                    logic.setState(1);
                }
                break;
            }
            case 1: {
                if (GameLogic.isSingleplayer()) {
                    // When side 0 serves and is not a human side, key 16 starts the serve and puts
                    // human input in phase 2. A human-side server instead waits for both
                    // kickoffTimer and its target x.
                    if (GameCore.isKeyJustPressed(16) && logic.servingSide == 0 && !GameLogic.isHumanSide(logic.servingSide)) {
                        logic.setupServe();
                        spinState = 2;
                        logic.setState(2);
                    }
                    else if (GameLogic.isHumanSide(logic.servingSide)) {
                        final int distance = logic.playerPositions[logic.servingSide][0] - GameLogic.predictedPositions[logic.servingSide][0] < 0
                                ? -(logic.playerPositions[logic.servingSide][0] - GameLogic.predictedPositions[logic.servingSide][0])
                                : logic.playerPositions[logic.servingSide][0] - GameLogic.predictedPositions[logic.servingSide][0];
                        kickoffTimer -= frameTime;
                        if (distance > -16 && distance < 16 && kickoffTimer <= 0) {
                            logic.setupServe();
                            logic.setState(2);
                        }
                    }
                }
                // Continuing mode hands both sides to the computer.
                if (!GameMenuScreen.continuing) {
                    this.updateHuman(frameTime);
                    this.updateComputer(frameTime, 1);
                }
                else {
                    this.updateComputer(frameTime, 0);
                    this.updateComputer(frameTime, 1);
                }
                if (GameCore.isKeyJustPressed(65536) && logic.historyCount != 0) {
                    logic.setState(3);
                }
                break;
            }
            case 3: {
                // replay: interpolate ball and players between recorded frames
                stageTime += frameTime;
                // time is wrapped into 0..frameSpan, the recording length at 16 frames per 1.0. A
                // 50-frame history gives frameSpan 204800.
                int time = stageTime;
                final int frameSpan = (logic.historyCount < 0 ? -(-logic.historyCount << 16) : logic.historyCount << 16) / 16;
                while (time < 0) {
                    time += frameSpan + 1;
                }
                while (time > frameSpan) {
                    time -= frameSpan + 1;
                }
                final int scaledTime;
                // time << 4 splits into a frame index and a 16-bit fraction. Time 10000 gives
                // 160000: frame 2, fraction 28928 (about 0.44).
                final int fraction = (scaledTime = time << 4) < 0 ? -scaledTime & 0xffff : scaledTime & 0xffff;
                final int frame;
                segment = frame = scaledTime < 0 ? -(-scaledTime >> 16) : scaledTime >> 16;
                int nextFrame = frame + 1;
                boolean finished = false;
                // A full 128-entry history is a ring starting at historyIndex, so indices are
                // offset and wrapped, and playback ends when the next index reaches historyIndex.
                // A shorter history ends when the next index reaches historyCount.
                if (logic.historyCount == 128) {
                    segment += logic.historyIndex;
                    nextFrame += logic.historyIndex;
                    while (segment > 127) {
                        segment -= 128;
                    }
                    while (segment < 0) {
                        segment += 128;
                    }
                    while (nextFrame > 127) {
                        nextFrame -= 128;
                    }
                    while (nextFrame < 0) {
                        nextFrame += 128;
                    }
                    if (logic.historyIndex == nextFrame) {
                        finished = true;
                    }
                }
                else if (nextFrame == logic.historyCount) {
                    finished = true;
                }
                if (finished) {
                    resetRound();
                }
                else {
                    // The ball and both sides are placed by linear interpolation between the two
                    // frames; x from 1.0 to 2.0 at fraction 0.5 gives 1.5.
                    tmpDelta[0] = logic.ballHistory[nextFrame][0] - logic.ballHistory[segment][0];
                    tmpDelta[1] = logic.ballHistory[nextFrame][1] - logic.ballHistory[segment][1];
                    tmpDelta[2] = logic.ballHistory[nextFrame][2] - logic.ballHistory[segment][2];
                    logic.ballPos[0] = logic.ballHistory[segment][0] + (((tmpDelta[0] ^ fraction) & 0x8000000) != 0
                            ? -(int) ((long) -tmpDelta[0] * fraction >> 16) : (int) ((long) tmpDelta[0] * fraction >> 16));
                    logic.ballPos[1] = logic.ballHistory[segment][1] + (((tmpDelta[1] ^ fraction) & 0x8000000) != 0
                            ? -(int) ((long) -tmpDelta[1] * fraction >> 16) : (int) ((long) tmpDelta[1] * fraction >> 16));
                    logic.ballPos[2] = logic.ballHistory[segment][2] + (((tmpDelta[2] ^ fraction) & 0x8000000) != 0
                            ? -(int) ((long) -tmpDelta[2] * fraction >> 16) : (int) ((long) tmpDelta[2] * fraction >> 16));
                    tmpDelta[0] = logic.playerHistoryA[nextFrame][0] - logic.playerHistoryA[segment][0];
                    tmpDelta[1] = logic.playerHistoryA[nextFrame][1] - logic.playerHistoryA[segment][1];
                    tmpDelta[2] = logic.playerHistoryA[nextFrame][2] - logic.playerHistoryA[segment][2];
                    logic.playerPositions[0][0] = logic.playerHistoryA[segment][0] + (((tmpDelta[0] ^ fraction) & 0x8000000) != 0
                            ? -(int) ((long) -tmpDelta[0] * fraction >> 16) : (int) ((long) tmpDelta[0] * fraction >> 16));
                    logic.playerPositions[0][1] = logic.playerHistoryA[segment][1] + (((tmpDelta[1] ^ fraction) & 0x8000000) != 0
                            ? -(int) ((long) -tmpDelta[1] * fraction >> 16) : (int) ((long) tmpDelta[1] * fraction >> 16));
                    logic.playerPositions[0][2] = logic.playerHistoryA[segment][2] + (((tmpDelta[2] ^ fraction) & 0x8000000) != 0
                            ? -(int) ((long) -tmpDelta[2] * fraction >> 16) : (int) ((long) tmpDelta[2] * fraction >> 16));
                    tmpDelta[0] = logic.playerHistoryB[nextFrame][0] - logic.playerHistoryB[segment][0];
                    tmpDelta[1] = logic.playerHistoryB[nextFrame][1] - logic.playerHistoryB[segment][1];
                    tmpDelta[2] = logic.playerHistoryB[nextFrame][2] - logic.playerHistoryB[segment][2];
                    logic.playerPositions[1][0] = logic.playerHistoryB[segment][0] + (((tmpDelta[0] ^ fraction) & 0x8000000) != 0
                            ? -(int) ((long) -tmpDelta[0] * fraction >> 16) : (int) ((long) tmpDelta[0] * fraction >> 16));
                    logic.playerPositions[1][1] = logic.playerHistoryB[segment][1] + (((tmpDelta[1] ^ fraction) & 0x8000000) != 0
                            ? -(int) ((long) -tmpDelta[1] * fraction >> 16) : (int) ((long) tmpDelta[1] * fraction >> 16));
                    logic.playerPositions[1][2] = logic.playerHistoryB[segment][2] + (((tmpDelta[2] ^ fraction) & 0x8000000) != 0
                            ? -(int) ((long) -tmpDelta[2] * fraction >> 16) : (int) ((long) tmpDelta[2] * fraction >> 16));
                    // Recorded flag 1 shows the trail with the smash banner, flag 2 the trail
                    // alone, and any other value neither.
                    if (logic.historyFlags[segment] == 1) {
                        ballHit = true;
                        smashVisible = true;
                    }
                    else if (logic.historyFlags[segment] == 2) {
                        ballHit = true;
                        smashVisible = false;
                    }
                    else {
                        ballHit = false;
                        smashVisible = false;
                    }
                }
                // Either key ends the replay early.
                if (!GameCore.isKeyJustPressed(16) && !GameCore.isKeyJustPressed(65536)) {
                    break;
                }
                resetRound();
                break;
            }
            case 4: {
                // State 4 moves on by key, or on its own in continuing mode: to state 5 if the
                // round is over, otherwise to a new serve.
                if (GameCore.isKeyJustPressed(16) || GameMenuScreen.continuing) {
                    if (roundOver) {
                        logic.setState(5);
                    }
                    else {
                        logic.setState(1);
                    }
                }
                if (GameCore.isKeyJustPressed(65536) && logic.historyCount != 0) {
                    logic.setState(3);
                }
                break;
            }
            case 5: {
                if (GameCore.isKeyJustPressed(16)) {
                    // A match goes on until a side holds 2 rounds. Then the saved match is deleted
                    // and control leaves this screen.
                    resultPending = true;
                    if (roundScores[0] < 2 && roundScores[1] < 2) {
                        roundOver = false;
                        logic.resetMatch();
                        break;
                    }
                    // Side 0 won. In challenge mode the opponent is marked beaten and later
                    // opponents are recorded through recordChoice(0, i), some only when a
                    // neighbouring opponent is also beaten. Beating 0 records 2, and also 3 if 1
                    // is beaten. Beating 14 sets OpponentSelectScreen.state to 6.
                    if (roundScores[0] > roundScores[1]) {
                        if (GameMenuScreen.gameMode == 1) {
                            GameApp.deleteStore("challenge");
                            final int opponent = GameLogic.difficultyLevels[1];
                            OpponentSelectScreen.beaten[opponent] = true;
                            if (unlockAll) {
                                // unlockAll starts a fresh recordStack sized to unlockStates, then
                                // records every index above 1 whose entry is not 1.
                                GameMenuScreen.recordStack = new int[OpponentSelectScreen.unlockStates.length];
                                for (int i = OpponentSelectScreen.unlockStates.length - 1; i > 1; --i) {
                                    if (OpponentSelectScreen.unlockStates[i] != 1) {
                                        GameMenuScreen.recordChoice(0, i);
                                    }
                                }
                            }
                            else {
                                switch (opponent) {
                                    case 0: {
                                        if (OpponentSelectScreen.unlockStates[2] != 1) {
                                            GameMenuScreen.recordChoice(0, 2);
                                        }
                                        if (OpponentSelectScreen.unlockStates[3] != 1 && OpponentSelectScreen.beaten[1]) {
                                            GameMenuScreen.recordChoice(0, 3);
                                        }
                                        break;
                                    }
                                    case 1: {
                                        if (OpponentSelectScreen.unlockStates[4] != 1) {
                                            GameMenuScreen.recordChoice(0, 4);
                                        }
                                        if (OpponentSelectScreen.unlockStates[3] != 1 && OpponentSelectScreen.beaten[0]) {
                                            GameMenuScreen.recordChoice(0, 3);
                                        }
                                        break;
                                    }
                                    case 2: {
                                        if (OpponentSelectScreen.unlockStates[5] != 1) {
                                            GameMenuScreen.recordChoice(0, 5);
                                        }
                                        if (OpponentSelectScreen.unlockStates[6] != 1 && OpponentSelectScreen.beaten[3]) {
                                            GameMenuScreen.recordChoice(0, 6);
                                        }
                                        break;
                                    }
                                    case 3: {
                                        if (OpponentSelectScreen.unlockStates[6] != 1 && OpponentSelectScreen.beaten[2]) {
                                            GameMenuScreen.recordChoice(0, 6);
                                        }
                                        if (OpponentSelectScreen.unlockStates[7] != 1 && OpponentSelectScreen.beaten[4]) {
                                            GameMenuScreen.recordChoice(0, 7);
                                        }
                                        break;
                                    }
                                    case 4: {
                                        if (OpponentSelectScreen.unlockStates[8] != 1) {
                                            GameMenuScreen.recordChoice(0, 8);
                                        }
                                        if (OpponentSelectScreen.unlockStates[7] != 1 && OpponentSelectScreen.beaten[3]) {
                                            GameMenuScreen.recordChoice(0, 7);
                                        }
                                        break;
                                    }
                                    case 5: {
                                        if (OpponentSelectScreen.unlockStates[9] != 1 && OpponentSelectScreen.beaten[6]) {
                                            GameMenuScreen.recordChoice(0, 9);
                                        }
                                        break;
                                    }
                                    case 6: {
                                        if (OpponentSelectScreen.unlockStates[9] != 1 && OpponentSelectScreen.beaten[5]) {
                                            GameMenuScreen.recordChoice(0, 9);
                                        }
                                        if (OpponentSelectScreen.unlockStates[10] != 1 && OpponentSelectScreen.beaten[7]) {
                                            GameMenuScreen.recordChoice(0, 10);
                                        }
                                        break;
                                    }
                                    case 7: {
                                        if (OpponentSelectScreen.unlockStates[11] != 1 && OpponentSelectScreen.beaten[8]) {
                                            GameMenuScreen.recordChoice(0, 11);
                                        }
                                        if (OpponentSelectScreen.unlockStates[10] != 1 && OpponentSelectScreen.beaten[6]) {
                                            GameMenuScreen.recordChoice(0, 10);
                                        }
                                        break;
                                    }
                                    case 8: {
                                        if (OpponentSelectScreen.unlockStates[11] != 1 && OpponentSelectScreen.beaten[7]) {
                                            GameMenuScreen.recordChoice(0, 11);
                                        }
                                        break;
                                    }
                                    case 9: {
                                        if (OpponentSelectScreen.unlockStates[12] != 1 && OpponentSelectScreen.beaten[10]) {
                                            GameMenuScreen.recordChoice(0, 12);
                                        }
                                        break;
                                    }
                                    case 10: {
                                        if (OpponentSelectScreen.unlockStates[12] != 1 && OpponentSelectScreen.beaten[9]) {
                                            GameMenuScreen.recordChoice(0, 12);
                                        }
                                        if (OpponentSelectScreen.unlockStates[13] != 1 && OpponentSelectScreen.beaten[11]) {
                                            GameMenuScreen.recordChoice(0, 13);
                                        }
                                        break;
                                    }
                                    case 11: {
                                        if (OpponentSelectScreen.unlockStates[13] != 1 && OpponentSelectScreen.beaten[10]) {
                                            GameMenuScreen.recordChoice(0, 13);
                                        }
                                        break;
                                    }
                                    case 12: {
                                        if (OpponentSelectScreen.unlockStates[14] != 1 && OpponentSelectScreen.beaten[13]) {
                                            GameMenuScreen.recordChoice(0, 14);
                                        }
                                        break;
                                    }
                                    case 13: {
                                        if (OpponentSelectScreen.unlockStates[14] != 1 && OpponentSelectScreen.beaten[12]) {
                                            GameMenuScreen.recordChoice(0, 14);
                                        }
                                        break;
                                    }
                                    case 14: {
                                        OpponentSelectScreen.state = 6;
                                        break;
                                    }
                                    default: {
                                        break;
                                    }
                                }
                            }
                            GameMenuScreen.instance.requestMenuReturn();
                            GameApp.showMenu();
                            break;
                        }
                        // A won quick game deletes its save and shows the menu.
                        GameApp.deleteStore("quickgame");
                        GameApp.showMenu();
                        break;
                    }
                    // Side 1 won: the save for the current mode is deleted and a menu return is
                    // requested.
                    if (GameMenuScreen.gameMode == 0) {
                        GameApp.deleteStore("quickgame");
                    }
                    else {
                        GameApp.deleteStore("challenge");
                    }
                    GameMenuScreen.instance.requestMenuReturn();
                }
                break;
            }
            default: {
                break;
            }
        }
        // Physics runs after the input above in every state, unless the menu is open.
        logic.updatePhysics();
    }
    
    /**
     * Switches the render camera to n. setCameraView(n) runs on every call but acts only for n ==
     * 2, and the matrices are rebuilt only when n differs from cameraMode. Camera 1 uses a
     * viewport twice the screen height starting half a screen above the top; camera 0 uses the
     * plain screen. The four court corners are then reprojected for isInsideCourt.
     */
    private void setCameraViewInternal(final int n) {
        setCameraView(n);
        if (cameraMode != n) {
            cameraMode = n;
            Renderer3D.lookAt(cameraMatrixA, Renderer3D.cameras[n][3], Renderer3D.cameras[n][0],
                    Renderer3D.cameras[n][1], Renderer3D.cameras[n][2]);
            Renderer3D.perspective(cameraMatrixB, cameraDist, cameraFov, Renderer3D.fovs[n], cameraScale[n]);
            Renderer3D.combine(cameraMatrixA, cameraMatrixB, Renderer3D.cameras[n][3]);
            Rect.setDirection(cameraRotA, Renderer3D.cameras[n][2]);
            if (cameraMode == 1) {
                Renderer3D.setViewport(0, -(GameCore.screenHeight >> 1), GameCore.screenWidth, GameCore.screenHeight << 1);
            }
            else {
                Renderer3D.setViewport(0, 0, GameCore.screenWidth, GameCore.screenHeight);
            }
            Rect.setDirection(cameraRotB, Renderer3D.cameras[n][0]);
            for (int i = 0; i < 4; ++i) {
                Renderer3D.project(cameraMatrix[i], cameraOffsets[i]);
            }
        }
    }
    
    /**
     * Ends a replay: clears the hit effects, then goes to state 5 if the round is over, otherwise
     * to a new serve.
     */
    private static void resetRound() {
        ballHit = false;
        smashVisible = false;
        if (roundOver) {
            logic.setState(5);
            return;
        }
        logic.setState(1);
    }
    
    /**
     * Fills the shared message box with a message and, if given, a detail after a blank line. Line
     * height is 1.25 font heights, so a 16 px font gives 20.
     */
    public static void showMessage(final String message, final String detail) {
        messageBox.padding = 3;
        messageBox.lineHeight = textFont.getHeight() * 5 / 4;
        messageBox.clear();
        messageBox.addText(textFont, message);
        if (detail != null) {
            messageBox.addText(textFont, "\n\n" + detail);
        }
        messageBox.layout();
    }
    
    /**
     * Draws the opponent card: a dark strip opening from its center, the score panel sliding in
     * from the left, and the opponent's portrait and name in the right-hand column. Positions come
     * from logic.elapsedTime, so the card animates as the state ages.
     */
    private void drawScoreHud(final Graphics graphics) {
        final short nameWidth = Resources.smallFont.stringWidth(OpponentSelectScreen.getOpponentName(GameLogic.difficultyLevels[1]));
        final int portraitWidth = OpponentSelectScreen.portraits.getFrameWidth(0) + 3;
        int portraitX;
        int nameX;
        // The column is the larger of the longest name and the portrait width plus 3, and the
        // portrait and name are each centered inside it.
        if (maxNameWidth > portraitWidth) {
            portraitX = GameCore.screenWidth - maxNameWidth - margin + (maxNameWidth - portraitWidth >> 1);
            nameX = GameCore.screenWidth - maxNameWidth - margin + (maxNameWidth - nameWidth >> 1);
        }
        else {
            portraitX = GameCore.screenWidth - portraitWidth - margin;
            nameX = GameCore.screenWidth - portraitWidth - margin + (portraitWidth - nameWidth >> 1);
        }
        final int panelY = GameCore.screenHeight / 4 - scorePanel.bounds.height / 2;
        // The lerp parameter is 2 x elapsedTime - 1.0: 0 at elapsedTime 0.5 and 1.0 at elapsedTime
        // 1.0, moving the panel from -width to margin.
        scorePanel.bounds.x = (short)FixedMath.lerp((logic.elapsedTime << 1) - 65536, -scorePanel.bounds.width, margin);
        scorePanel.bounds.y = (short)panelY;
        if (TextSupport.clipDirty) {
            graphics.setClip(0, 0, GameCore.screenWidth << 1, GameCore.screenHeight << 1);
            TextSupport.clipDirty = false;
        }
        final short top = scorePanel.bounds.y;
        final short boxHeight = scorePanel.bounds.height;
        // the backing strip opens vertically as the state time advances
        final int open = logic.elapsedTime << 2 < 0 ? 0 : logic.elapsedTime << 2 > 65536 ? 65536 : logic.elapsedTime << 2;
        // At elapsedTime 0.125 the strip is half open, so a 60 px box gives a 30 px strip centered
        // on the box.
        final int centerY = top + boxHeight / 2;
        final int stripHeight = boxHeight * open < 0 ? -(-(boxHeight * open) >> 16) : boxHeight * open >> 16;
        final int stripY = centerY - stripHeight / 2;
        // Uses GameMenuScreen's shadow bar when it has frames; otherwise it fills the strip and
        // draws lines along its top and bottom.
        if (GameMenuScreen.shadowImage != null && GameMenuScreen.shadowImage.getFrameWidth(0) > 0) {
            GameMenuScreen.drawShadowBar(graphics, 0, stripY, stripHeight);
        }
        else {
            RenderUtil.setColor(graphics, 0);
            graphics.fillRect(0, stripY, GameCore.screenWidth, stripHeight);
            RenderUtil.setColor(graphics, 16777148);
            graphics.drawLine(0, stripY, GameCore.screenWidth, stripY);
            graphics.drawLine(0, stripY + stripHeight, GameCore.screenWidth, stripY + stripHeight);
        }
        scorePanel.paint(graphics);
        final short panelHeight = scorePanel.bounds.height;
        final short portraitHeight = OpponentSelectScreen.portraits.getFrameHeight(0);
        final short lineHeight = Resources.smallFont.getHeight();
        // Portrait and name are stacked with 2 px between them and centered vertically in the
        // panel.
        OpponentSelectScreen.portraits.drawFrame(graphics, 0, portraitX, panelY + (panelHeight - portraitHeight - lineHeight) / 2);
        Resources.smallFont.drawString(graphics, OpponentSelectScreen.getOpponentName(GameLogic.difficultyLevels[1]), nameX, panelY + (panelHeight - portraitHeight - lineHeight) / 2 + 2 + portraitHeight, GameCore.clip);
    }
    
    /**
     * State 0 overlay: the opponent card, shown only in modes other than 0 and only before any
     * round is won.
     */
    private void drawOverlay(final Graphics graphics) {
        if (OpponentSelectScreen.portraits != null && GameMenuScreen.gameMode != 0 && roundScores[0] + roundScores[1] == 0) {
            this.drawScoreHud(graphics);
        }
    }
    
    /**
     * Draws the HUD over the scene for the current state. That covers the corner icons or menu
     * bar, the score and names, the smash banner, and the power and spin bars in camera 0. State 4
     * adds the point message and state 5 the match result.
     */
    private void drawPanels(final Graphics graphics) {
        final int iconY = GameCore.screenHeight - Resources.largeFont.getHeight();
        final short iconWidth = Resources.icons.getFrameWidth(4);
        final short iconHeight = Resources.icons.getFrameHeight(4);
        if (logic.gameState > 0 && logic.gameState != 5) {
            if (!menuOpen) {
                final int rightX = GameCore.screenWidth - iconWidth;
                Resources.icons.drawFrame(graphics, 4, 0, iconY - iconHeight);
                // Icon frame 6 is shown during a replay and frame 5 otherwise; both need recorded
                // history.
                if (logic.historyCount != 0 && (logic.gameState == 1 || logic.gameState == 4 || logic.gameState == 3)) {
                    Resources.icons.drawFrame(graphics, (logic.gameState != 3) ? 5 : 6, rightX, iconY - iconHeight);
                }
            }
            else {
                GameMenuScreen.barImage.drawFrame(graphics, 0, 0, GameMenuScreen.barY);
                GameMenuScreen.instance.drawSoftKey(graphics, 0, "" + Strings.get(68) + "", GameCore.screenHeight - GameMenuScreen.barImage.getFrameHeight(0), 0, 0);
                if (GameMenuScreen.stickImage != null) {
                    GameMenuScreen.stickImage.drawFrame(graphics, 2, (GameCore.screenWidth - GameMenuScreen.stickImage.getFrameWidth(2)) / 2, GameMenuScreen.barY + (GameMenuScreen.barImage.getFrameHeight(0) - GameMenuScreen.stickImage.getFrameHeight(2)));
                }
            }
        }
        if (logic.gameState > 0 && logic.gameState <= 4) {
            // The cached sum starts at -1, so the first draw builds the string.
            if (this.scoreCache != logic.scores[0] + logic.scores[1]) {
                this.scoreText = logic.scores[0] + "-" + logic.scores[1];
                this.scoreWidth = this.scoreDigitsFont.stringWidth(this.scoreText);
                this.scoreCache = logic.scores[0] + logic.scores[1];
            }
            if (!menuOpen) {
                final int scoreX = GameCore.screenWidth - this.scoreWidth >> 1;
                final int scoreY = GameCore.screenHeight - Resources.largeFont.getHeight();
                this.scoreDigitsFont.drawString(graphics, this.scoreText, scoreX, scoreY, GameCore.clip);
                final int labelY = iconY + (Resources.largeFont.getHeight() - Resources.smallFont.getHeight() >> 1);
                this.labelFont.drawString(graphics, "" + Strings.get(72) + "", 0, labelY, GameCore.clip);
                this.labelFont.drawString(graphics, OpponentSelectScreen.getOpponentName(GameLogic.difficultyLevels[1]), GameCore.screenWidth - Resources.smallFont.stringWidth(OpponentSelectScreen.getOpponentName(GameLogic.difficultyLevels[1])), labelY, GameCore.clip);
            }
            if (!menuOpen && smashVisible && logic.gameState < 4) {
                if (smashImage != null && smashImage.image != null) {
                    smashImage.drawFrame(graphics, 0, GameCore.screenWidth - smashImage.getFrameWidth(0) >> 1, GameCore.screenHeight - smashImage.getFrameHeight(0) >> 1);
                }
                else {
                    textFont.drawString(graphics, "SMASH", GameCore.screenWidth - textFont.stringWidth("SMASH") >> 1, GameCore.screenHeight - textFont.getHeight() >> 1, GameCore.clip);
                }
            }
        }
        if (cameraMode == 0 && logic.gameState < 4) {
            if (TextSupport.clipDirty) {
                graphics.setClip(0, 0, GameCore.screenWidth << 1, GameCore.screenHeight << 1);
                TextSupport.clipDirty = false;
            }
            // A new best makes the star toggle every third frame (blinkTimer must pass 2).
            // Otherwise it stays lit.
            if (roundPoints > bestScore) {
                blinkLimit = 2;
            }
            else {
                blinkLimit = 0;
                blinkOn = true;
            }
            // A multi-frame star animates through blinkFrame, wrapped at its frame count. A
            // single-frame star is shown or hidden by blinkOn instead.
            int starFrames = 8;
            if (volleyStar.frameCount > 1) {
                starFrames = volleyStar.frameCount;
                volleyStar.drawFrame(graphics, blinkFrame, (GameCore.screenWidth >> 1) - (volleyStar.getFrameWidth(0) >> 1), 0);
            }
            else if (blinkOn) {
                volleyStar.drawFrame(graphics, 0, (GameCore.screenWidth >> 1) - (volleyStar.getFrameWidth(0) >> 1), 0);
            }
            final int starTextY = volleyStar.getFrameHeight(0) - Resources.smallFont.getHeight() >> 1;
            if (roundPoints > bestScore) {
                drawCenteredText(graphics, Resources.smallFont, "" + roundPoints, starTextY);
            }
            else {
                drawCenteredText(graphics, Resources.smallFont, "" + bestScore, starTextY);
            }
            if (blinkLimit > 0 && ++blinkTimer > blinkLimit) {
                blinkTimer = 0;
                ++blinkFrame;
                blinkOn = !blinkOn;
                if (blinkFrame >= starFrames) {
                    blinkFrame = 0;
                }
            }
            // Bar frame 1 marks phase 2 on the power bar and phase 3 on the spin bar.
            powerBar.drawFrame(graphics, (spinState == 2) ? 1 : 0, powerBarBounds.x, powerBarBounds.y);
            final int barBottom = powerBarBounds.y + powerBarBounds.height - 3;
            final int power = spinPower[0];
            final int fillHeight;
            // Fill height is power times the inner height (bar minus 6 px). Power 0.5 in a 70 px
            // bar fills 32 px, in a color blended by power for each shot kind.
            if ((fillHeight = power * (powerBarBounds.height - 6) < 0 ? -(-(power * (powerBarBounds.height - 6)) >> 16) : power * (powerBarBounds.height - 6) >> 16) > 0) {
                if (spinMode[0] == 2 || spinMode[0] == 3) {
                    graphics.setColor(RenderUtil.blendColor(power, 6152387, 1760309));
                }
                if (spinMode[0] == 4) {
                    graphics.setColor(RenderUtil.blendColor(power, 11467076, 16383258));
                }
                if (spinMode[0] == 5) {
                    graphics.setColor(RenderUtil.blendColor(power, 55031, 4485625));
                }
                if (spinMode[0] == 1) {
                    graphics.setColor(RenderUtil.blendColor(power, 16363332, 16187401));
                }
                graphics.fillRect(powerBarBounds.x + 3, barBottom - fillHeight, powerBarBounds.width - 6, fillHeight);
            }
            spinBar.drawFrame(graphics, (spinState == 3) ? 1 : 0, spinBarBounds.x, spinBarBounds.y);
            final int centerX = spinBarBounds.x + spinBarBounds.width / 2;
            final int angle = spinAngles[0];
            final int magnitude = angle < 0 ? -angle : angle;
            // The fill grows from the bar center by |angle| times half the inner width. Angle -0.5
            // on a 100 px bar fills 23 px to the left.
            final int fillWidth = magnitude * (spinBarBounds.width / 2 - 3) < 0 ? -(-(magnitude * (spinBarBounds.width / 2 - 3)) >> 16)
                    : magnitude * (spinBarBounds.width / 2 - 3) >> 16;
            // Positive spin fills right of center and shows spinRightSprite left of the bar.
            // Negative spin fills left and shows spinLeftSprite on the right. Zero spin shows
            // neither sprite.
            if (spinAngles[0] > 0) {
                graphics.setColor(RenderUtil.blendColor((magnitude < 0) ? (-magnitude) : magnitude, 6152387, 1760309));
                graphics.fillRect(centerX, spinBarBounds.y + 3, fillWidth, spinBarBounds.height - 6);
                spinRightSprite.drawFrame(graphics, 0, spinBarBounds.x - spinRightSprite.getFrameWidth(0), spinBarBounds.y + (spinBarBounds.height >> 1) - (spinLeftSprite.getFrameHeight(0) >> 1));
            }
            else {
                graphics.setColor(RenderUtil.blendColor(magnitude, 6152387, 1760309));
                graphics.fillRect(centerX - fillWidth, spinBarBounds.y + 3, fillWidth, spinBarBounds.height - 6);
                if (spinAngles[0] != 0) {
                    spinLeftSprite.drawFrame(graphics, 0, spinBarBounds.x + spinBarBounds.width, spinBarBounds.y + (spinBarBounds.height >> 1) - (spinLeftSprite.getFrameHeight(0) >> 1));
                }
            }
        }
        if (logic.gameState == 4 && !menuOpen) {
            final int middleY = GameCore.screenHeight >> 1;
            // The two half heights cancel, so the message box sits at y 0.
            messageBox.bounds.y = (short)(middleY - (GameCore.screenHeight >> 1));
            messageBox.paint(graphics);
        }
        if (logic.gameState == 5 && !menuOpen) {
            final int titleY = GameCore.screenHeight - textFont.getHeight() >> 1;
            if (OpponentSelectScreen.portraits != null && GameMenuScreen.gameMode != 0) {
                this.drawScoreHud(graphics);
            }
            if (logic.matchWinner == 0) {
                drawCenteredText(graphics, textFont, "" + Strings.get(166) + "", titleY);
            }
            else {
                drawCenteredText(graphics, textFont, "" + Strings.get(167) + "", titleY);
            }
            // Below the title, once 0.5 of the state has passed, the subtitle and a round score
            // such as "2 : 1" appear.
            final int resultY = titleY + (textFont.getHeight() + (textFont.getHeight() >> 1));
            if (logic.elapsedTime > 32768) {
                drawCenteredText(graphics, Resources.largeFont, "" + Strings.get(168) + "", resultY);
                final int scoreY = resultY + textFont.getHeight();
                drawCenteredText(graphics, Resources.largeFont, roundScores[0] + " : " + roundScores[1], scoreY);
            }
        }
        if (logic.gameState == 0) {
            this.drawOverlay(graphics);
        }
    }
    
    // Whether a projected point lies inside the court quad (only in the main camera view).
    private static boolean isInsideCourt(final int[] array) {
        // Only camera 0 has court corners to test against.
        if (cameraMode != 0) {
            return false;
        }
        final int top = cameraMatrix[0][1];
        final int bottom = cameraMatrix[2][1];
        final int topLeft = cameraMatrix[0][0];
        final int bottomLeft = cameraMatrix[3][0];
        final int topRight = cameraMatrix[1][0];
        final int bottomRight = cameraMatrix[2][0];
        // A quick test against the y of corners 0 and 2 and the x of corners 3 and 2 comes first.
        // Then the left and right edges at that y are interpolated. y 150 between 100 and 200
        // gives t 0.5, putting the left edge halfway from corner 0 to corner 3.
        if (array[1] > top && array[1] < bottom && array[0] > bottomLeft && array[0] < bottomRight) {
            final int t = (int)(((long)(array[1] - top) << 16) / (bottom - top));
            final int left = FixedMath.lerp(t, topLeft, bottomLeft);
            final int right = FixedMath.lerp(t, topRight, bottomRight);
            if (array[0] > left && array[0] < right) {
                return true;
            }
            return false;
        }
        return false;
    }
    
    /**
     * Draws side n's paddle mesh at its position, with roll, a lean toward an approaching ball and
     * a roll offset, then the aim markers for the human. Camera 1 swaps the sides, so the first
     * and last draws in render swap too.
     */
    private static void drawPlayer(final Graphics graphics, int n) {
        if (cameraMode == 1) {
            n = 1 - n;
        }
        Renderer3D.project(tmpVec, logic.playerPositions[n]);
        final int screenX = (tmpVec[0] < 0) ? -(-tmpVec[0] >> 16) : (tmpVec[0] >> 16);
        final int screenY = (tmpVec[1] < 0) ? -(-tmpVec[1] >> 16) : (tmpVec[1] >> 16);
        final int color = (n == 1) ? 16711680 : 3289769;
        Renderer3D.setTranslation(ballMatrix, logic.playerPositions[n]);
        final int ballDistance = logic.playerPositions[n][1] - logic.ballPos[1];
        int distance;
        // Lean applies only while the ball moves toward the side within 5.0. The ratio is distance
        // / 5, passed through sin after << 7 and scaled by 2.0. It lowers model y for a side with
        // negative y and raises it otherwise.
        if ((logic.ballVel[1] < 0 && ballDistance < 0 || logic.ballVel[1] > 0 && ballDistance > 0)
                && (distance = ballDistance < 0 ? -ballDistance : ballDistance) < maxBallDist) {
            final int ratio = ((distance ^ invMaxDist) & 0x8000000) != 0 ? -(int) ((long) -distance * invMaxDist >> 16)
                    : (int) ((long) distance * invMaxDist >> 16);
            final int wave = FixedMath.sin(ratio << 7);
            final int lean = ((wave ^ twoFixed) & 0x8000000) != 0 ? -(int) ((long) -wave * twoFixed >> 16)
                    : (int) ((long) wave * twoFixed >> 16);
            if (logic.playerPositions[n][1] < 0) {
                ballMatrix[3][1] -= lean;
            }
            else {
                ballMatrix[3][1] += lean;
            }
        }
        int angle;
        // Roll is wrapped into 0..256.0 (16777216) before taking sines.
        for (angle = ballRotation[n]; angle < 0; angle += 16777217) {}
        for (; angle > 16777216; angle -= 16777217) {}
        // The offset uses sin at the angle and at the angle plus a quarter of the wrap range,
        // negated through -oneFixed and added to the translation.
        ballOffset[0] = FixedMath.sin(angle);
        ballOffset[1] = 0;
        ballOffset[2] = FixedMath.sin(angle + 4194304);
        ballOffset[0] = ((ballOffset[0] ^ -oneFixed) & 0x8000000) != 0 ? -(int) ((long) -ballOffset[0] * -oneFixed >> 16)
                : (int) ((long) ballOffset[0] * -oneFixed >> 16);
        ballOffset[1] = ((ballOffset[1] ^ -oneFixed) & 0x8000000) != 0 ? -(int) ((long) -ballOffset[1] * -oneFixed >> 16)
                : (int) ((long) ballOffset[1] * -oneFixed >> 16);
        ballOffset[2] = ((ballOffset[2] ^ -oneFixed) & 0x8000000) != 0 ? -(int) ((long) -ballOffset[2] * -oneFixed >> 16)
                : (int) ((long) ballOffset[2] * -oneFixed >> 16);
        ballMatrix[3][0] = ballMatrix[3][0] + ballOffset[0];
        ballMatrix[3][1] = ballMatrix[3][1] + ballOffset[1];
        ballMatrix[3][2] = ballMatrix[3][2] + ballOffset[2];
        Renderer3D.rotateZ(ballMatrix, ballRotation[n]);
        Renderer3D.setModelMatrix(ballMatrix);
        RenderUtil.setColor(graphics, color);
        Renderer3D.drawMesh(graphics, primaryPolys, primaryIndices);
        RenderUtil.setColor(graphics, 16775091);
        Renderer3D.drawMesh(graphics, secondaryPolys, secondaryIndices);
        Renderer3D.setModelMatrix(null);
        // Aim markers show for the human in phase 2 or 3 while the ball is on side 0, except
        // during a replay. The chosen kind's marker is drawn, or all five inactive markers before
        // a kind is chosen.
        if (logic.currentSide == 0 && n == 0 && spinState >= 2 && logic.gameState != 3) {
            if (spinMode[0] != 0) {
                final int aim = spinMode[0] - 1;
                aimOnSprite.drawFrame(graphics, aim, screenX + GameCore.toScreenY(aimOffsetX[aim]) - (aimOnSprite.getFrameWidth(aim) >> 1), screenY + GameCore.toScreenY(aimOffsetY[aim]) - (aimOnSprite.getFrameHeight(aim) >> 1));
                return;
            }
            for (int k = 0; k < 5; ++k) {
                aimOffSprite.drawFrame(graphics, k, screenX + GameCore.toScreenY(aimOffsetX[k]) - (aimOffSprite.getFrameWidth(k) >> 1), screenY + GameCore.toScreenY(aimOffsetY[k]) - (aimOffSprite.getFrameHeight(k) >> 1));
            }
        }
    }
    
    /**
     * Draws the dust and impact effects at their GameLogic points, then the shadow, the ball and
     * its trail, picking sprite frames from projected depth.
     */
    private void drawBall(final Graphics graphics) {
        if (dustTimer != -1 && dustSprite != null) {
            Renderer3D.project(this.dustPos, logic.anchorPos);
            this.dustPos[0] = (this.dustPos[0] < 0) ? -(-this.dustPos[0] >> 16) : (this.dustPos[0] >> 16);
            this.dustPos[1] = (this.dustPos[1] < 0) ? -(-this.dustPos[1] >> 16) : (this.dustPos[1] >> 16);
            final short dustWidth = dustSprite.getFrameWidth(0);
            final short dustHeight = dustSprite.getFrameHeight(0);
            dustSprite.drawFrame(graphics, dustTimer, this.dustPos[0] - (dustWidth >> 1), this.dustPos[1] - (dustHeight >> 1));
        }
        if (fireballTimer != -1 && impactSprite != null) {
            Renderer3D.project(this.fireballPos, logic.hitPoint);
            this.fireballPos[0] = (this.fireballPos[0] < 0) ? -(-this.fireballPos[0] >> 16) : (this.fireballPos[0] >> 16);
            this.fireballPos[1] = (this.fireballPos[1] < 0) ? -(-this.fireballPos[1] >> 16) : (this.fireballPos[1] >> 16);
            impactSprite.drawFrame(graphics, fireballTimer, this.fireballPos[0] - (impactSprite.getFrameWidth(0) >> 1), this.fireballPos[1] - (impactSprite.getFrameHeight(0) >> 1));
        }
        if (!this.noShadows) {
            shadowPos[0] = logic.ballPos[0];
            shadowPos[1] = logic.ballPos[1];
            // The shadow sits at the ball's x and y, with height ballRadius when the ball is in
            // court and 0 otherwise.
            shadowPos[2] = logic.isBallInCourt() ? GameLogic.ballRadius : 0;
            // Inside the projected court quad a point is drawn only when its height is at least
            // ballRadius. Outside the quad its height is not checked.
            if (Renderer3D.project(tmpVec, shadowPos) && (!isInsideCourt(tmpVec) || shadowPos[2] >= GameLogic.ballRadius)) {
                final int x = (tmpVec[0] < 0) ? -(-tmpVec[0] >> 16) : (tmpVec[0] >> 16);
                final int y = (tmpVec[1] < 0) ? -(-tmpVec[1] >> 16) : (tmpVec[1] >> 16);
                final int scaledDepth;
                final int depth;
                // Depth times the frame count picks a frame, which is clamped and then reversed.
                // With 8 frames, depth 0.3 gives 2 and frame 5.
                final int clamped = (depth = (scaledDepth = tmpVec[2] * shadowSprite.frameCount) < 0 ? -(-scaledDepth >> 16) : scaledDepth >> 16) < 0 ? 0
                        : depth > shadowSprite.frameCount - 1 ? shadowSprite.frameCount - 1 : depth;
                final int frame = shadowSprite.frameCount - clamped - 1;
                final short shadowWidth = shadowSprite.getFrameWidth(frame);
                final short shadowHeight = shadowSprite.getFrameHeight(frame);
                final int shadowX = x - (shadowWidth >> 1);
                // The shadow is moved down by half the difference between the ball height and the
                // shadow height.
                final int shadowY = y + (ballSprite.getFrameHeight(frame) - shadowHeight >> 1);
                shadowSprite.drawFrame(graphics, frame, shadowX, shadowY);
            }
        }
        if (Renderer3D.project(tmpVec, logic.ballPos) && (!isInsideCourt(tmpVec) || logic.ballPos[2] >= GameLogic.ballRadius)) {
            final int x = (tmpVec[0] < 0) ? -(-tmpVec[0] >> 16) : (tmpVec[0] >> 16);
            final int y = (tmpVec[1] < 0) ? -(-tmpVec[1] >> 16) : (tmpVec[1] >> 16);
            final int scaledDepth;
            final int depth;
            final int clamped = (depth = (scaledDepth = tmpVec[2] * ballSprite.frameCount) < 0 ? -(-scaledDepth >> 16) : scaledDepth >> 16) < 0 ? 0
                    : depth > ballSprite.frameCount - 1 ? ballSprite.frameCount - 1 : depth;
            final int frame = ballSprite.frameCount - clamped - 1;
            final short ballWidth = ballSprite.getFrameWidth(frame);
            final short ballHeight = ballSprite.getFrameHeight(frame);
            // The plain ball is skipped while ballHit shows the trail instead.
            if (!ballHit) {
                ballSprite.drawFrame(graphics, frame, x - (ballWidth >> 1), y - (ballHeight >> 1));
            }
            // The trail shifts on every drawn frame, so it covers the last ten draws.
            for (int i = 9; i > 0; --i) {
                trailX[i] = trailX[i - 1];
                trailY[i] = trailY[i - 1];
                trailIndex[i] = trailIndex[i - 1];
            }
            trailX[0] = x - (ballWidth >> 1);
            trailY[0] = y - (ballHeight >> 1);
            trailIndex[0] = frame;
            if (ballHit && logic.gameState != 4) {
                for (int j = 0; j < 10; ++j) {
                    if (fireballSprite != null) {
                        fireballSprite.drawFrame(graphics, trailIndex[j], trailX[j], trailY[j]);
                    }
                    else {
                        graphics.setColor(16223039);
                        graphics.fillArc(trailX[j], trailY[j], ballWidth, ballHeight, 0, 360);
                    }
                }
            }
        }
    }
    
    /**
     * Draws s centered horizontally at y n.
     */
    public static void drawCenteredText(final Graphics graphics, final BitmapFont font, final String s, final int n) {
        final short textWidth = font.stringWidth(s);
        font.drawString(graphics, s, GameCore.screenWidth - textWidth >> 1, n, GameCore.clip);
    }
    
    /**
     * Draws one frame. States other than 0, 3 and 5 use camera 0 with the parallax background and
     * stage animation. States 0, 3 and 5 use camera 1 over the cutscene image, and state 3 also
     * draws the scene. Prompts and the menu go on top. Nothing is drawn while the app is paused.
     */
    public final void render(final Graphics graphics) {
        if (Application.appPaused) {
            return;
        }
        if (logic.gameState != 0 && logic.gameState != 5 && logic.gameState != 3) {
            this.setCameraViewInternal(0);
            if (background != null) {
                if (TextSupport.clipDirty) {
                    graphics.setClip(0, 0, GameCore.screenWidth << 1, GameCore.screenHeight << 1);
                    TextSupport.clipDirty = false;
                }
                // Parallax: overscan is half the extra background width, shifted further by side
                // 0's paddleSpeed. A 320 px background on a 240 px screen gives 40; paddleSpeed
                // 0.5 adds 20, so the image is drawn at x -60.
                final int overscan = (background.getWidth() - GameCore.screenWidth) / 2;
                final int parallax = overscan * logic.paddleSpeed[0];
                final int waterY = GameCore.toScreenY(stageYOffset[currentStage]);
                if (currentStage != 1) {
                    final short waterWidth;
                    // Anchor 24 is TOP|RIGHT and 20 is TOP|LEFT, so two copies meet at the scroll
                    // point. Extra copies on each side fill the width when the water is narrower
                    // than the background.
                    if ((waterWidth = waterBackground.getFrameWidth(0)) < background.getWidth()) {
                        graphics.drawImage(waterBackground.image, -overscan - ((parallax < 0) ? (-(-parallax >> 16)) : (parallax >> 16)) + bgScrollX - waterWidth, waterY, 24);
                    }
                    graphics.drawImage(waterBackground.image, -overscan - ((parallax < 0) ? (-(-parallax >> 16)) : (parallax >> 16)) + bgScrollX, waterY, 24);
                    graphics.drawImage(waterBackground.image, -overscan - ((parallax < 0) ? (-(-parallax >> 16)) : (parallax >> 16)) + bgScrollX, waterY, 20);
                    if (waterWidth < background.getWidth()) {
                        graphics.drawImage(waterBackground.image, -overscan - ((parallax < 0) ? (-(-parallax >> 16)) : (parallax >> 16)) + bgScrollX + waterWidth, waterY, 20);
                    }
                    // Water scrolls one pixel every bgTickLimit frames and wraps after its width.
                    if (++bgTick == bgTickLimit) {
                        ++bgScrollX;
                        bgTick = 0;
                        if (bgScrollX > waterBackground.getFrameWidth(0)) {
                            bgScrollX = 0;
                        }
                    }
                }
                else {
                    // Stage 1 water is an animated sheet. bgScrollX is its frame index, advancing
                    // every bgTickLimit frames and wrapping at frameCount.
                    waterBackground.drawFrame(graphics, bgScrollX, -overscan - ((parallax < 0) ? (-(-parallax >> 16)) : (parallax >> 16)), waterY);
                    if (++bgTick >= bgTickLimit) {
                        ++bgScrollX;
                        bgTick = 0;
                        if (bgScrollX >= waterBackground.frameCount) {
                            bgScrollX = 0;
                        }
                    }
                }
                graphics.setClip(0, 0, GameCore.screenWidth << 1, GameCore.screenHeight << 1);
                graphics.drawImage(background, -overscan - ((parallax < 0) ? (-(-parallax >> 16)) : (parallax >> 16)), 0, 20);
                if (currentStage == 0) {
                    // The butterfly counter counts down every frame, and frames advance only once
                    // it is negative. Frames follow butterflyFrames, 6 to 0 and back. After a full
                    // cycle, if the counter is below -(12 x londonRate), a new rate of 1 or 2 and
                    // a delay of 5 to 10 cycles are drawn.
                    butterflySprite.drawFrame(graphics, butterflyFrames[butterflyFrame], -overscan - ((parallax < 0) ? (-(-parallax >> 16)) : (parallax >> 16)) + londonBoatX, londonBoatY);
                    if (butterflyCounter < 0) {
                        ++butterflyTick;
                    }
                    --butterflyCounter;
                    if (butterflyTick >= butterflyRate) {
                        ++butterflyFrame;
                        butterflyTick = 0;
                        if (butterflyFrame >= butterflyFrames.length) {
                            butterflyFrame = 0;
                            if (butterflyCounter < -(butterflyFrames.length * londonRate)) {
                                londonRate = GameLogic.randomInRange(1, 2);
                                final int cycle = butterflyFrames.length * londonRate;
                                butterflyCounter = cycle * GameLogic.randomInRange(5, 10);
                            }
                        }
                    }
                }
                else if (currentStage != 1 && currentStage == 2) {
                    // The boat moves one pixel every londonRate frames and restarts one width off
                    // the left edge once past the background. The mask is drawn over it.
                    londonBoat.drawFrame(graphics, 0, -overscan - ((parallax < 0) ? (-(-parallax >> 16)) : (parallax >> 16)) + londonBoatX, londonBoatY);
                    londonMask.drawFrame(graphics, 0, -overscan - ((parallax < 0) ? (-(-parallax >> 16)) : (parallax >> 16)), GameCore.toScreenY(18));
                    if (++butterflyCounter >= londonRate) {
                        ++londonBoatX;
                        butterflyCounter = 0;
                        if (londonBoatX >= background.getWidth()) {
                            londonBoatX = -londonBoat.getFrameWidth(0);
                        }
                    }
                }
                if (TextSupport.clipDirty) {
                    graphics.setClip(0, 0, GameCore.screenWidth << 1, GameCore.screenHeight << 1);
                    TextSupport.clipDirty = false;
                }
                // The 3D viewport follows the parallax shift, so the scene stays aligned with the
                // background.
                Renderer3D.setViewport(-((parallax < 0) ? (-(-parallax >> 16)) : (parallax >> 16)), 0, GameCore.screenWidth, GameCore.screenHeight);
            }
            else {
                if (TextSupport.clipDirty) {
                    graphics.setClip(0, 0, GameCore.screenWidth << 1, GameCore.screenHeight << 1);
                    TextSupport.clipDirty = false;
                }
                RenderUtil.setColor(graphics, 3162270);
                graphics.fillRect(0, 0, GameCore.screenWidth, GameCore.screenHeight);
                Renderer3D.setViewport(0, 0, GameCore.screenWidth, GameCore.screenHeight);
            }
            // Order is side 1, ball, side 0, then the HUD, so side 0 and the HUD draw over the
            // ball.
            drawPlayer(graphics, 1);
            this.drawBall(graphics);
            drawPlayer(graphics, 0);
            this.drawPanels(graphics);
        }
        else {
            this.setCameraViewInternal(1);
            if (cutscene != null) {
                if (TextSupport.clipDirty) {
                    graphics.setClip(0, 0, GameCore.screenWidth << 1, GameCore.screenHeight << 1);
                    TextSupport.clipDirty = false;
                }
                graphics.drawImage(cutscene, 0, 0, 20);
            }
            if (logic.gameState == 3) {
                drawPlayer(graphics, 1);
                this.drawBall(graphics);
                drawPlayer(graphics, 0);
            }
            this.drawPanels(graphics);
        }
        if (!menuOpen) {
            int promptY = 0;
            // Prompt height is 1.5 small-font lines above the bottom in states 0 and 5 and 2.5
            // lines in state 4. A value of 0 means no prompt.
            if (logic.gameState == 0) {
                promptY = GameCore.screenHeight - (Resources.smallFont.getHeight() * 3 >> 1);
            }
            if (logic.gameState == 4) {
                promptY = GameCore.screenHeight - (Resources.smallFont.getHeight() * 5 >> 1);
            }
            if (logic.gameState == 5) {
                promptY = GameCore.screenHeight - (Resources.smallFont.getHeight() * 3 >> 1);
            }
            if (promptY != 0) {
                drawCenteredText(graphics, Resources.smallFont, "" + Strings.get(158) + "", promptY);
            }
        }
        // The menu updates and draws from render, after everything else.
        if (menuOpen) {
            gameMenu.update();
            GameMenuScreen.drawMenuCursor(graphics, gameMenu);
            gameMenu.paint(graphics);
        }
    }
    
    /**
     * Key 32768 opens the menu outside states 0 and 5; while the menu is open, keys go to it
     * instead.
     */
    protected final void onKeyPressed(final int n) {
        if (Application.appPaused) {
            return;
        }
        super.onKeyPressed(n);
        if (GameCore.isKeyJustPressed(32768) && !menuOpen && logic.gameState != 0 && logic.gameState != 5) {
            menuOpen = true;
            updateCameraForState();
            // Cheat items are hidden in state 4. Otherwise force win follows cheatEnabled, and
            // unlock all also needs challenge mode.
            if (logic.gameState == 4) {
                forceWinItem.hidden = true;
                unlockAllItem.hidden = true;
            }
            else {
                forceWinItem.hidden = !GameCore.cheatEnabled;
                if (GameMenuScreen.gameMode == 1) {
                    unlockAllItem.hidden = !GameCore.cheatEnabled;
                }
                else {
                    unlockAllItem.hidden = true;
                }
            }
            // Menu height is one large-font line for item 0 plus one small-font line per visible
            // later item. For example, 20 + 3 x 14 = 62 px, centered vertically.
            int menuHeight = Resources.largeFont.getHeight();
            for (int i = 1; i < gameMenu.items.size(); ++i) {
                if (!((MenuItem)gameMenu.items.elementAt(i)).hidden) {
                    menuHeight += Resources.smallFont.getHeight();
                }
            }
            gameMenu.bounds.bottom = (short)menuHeight;
            gameMenu.bounds.top = (short)(GameCore.screenHeight - gameMenu.bounds.bottom >> 1);
            gameMenu.layout();
        }
        else if (menuOpen) {
            gameMenu.handleKeys(GameCore.keyState, -1);
        }
    }
    
    protected final void onKeyReleased(final int n) {
        super.onKeyReleased(n);
    }
    
    /**
     * Restores a match written by saveState, reading the fields in the same order. startStage(0)
     * runs first, and the stage read later overrides it. The pending flag selects state 0, and its
     * absence selects state 5.
     */
    protected final void loadState(final DataInputStream dataInputStream) {
        try {
            final boolean hasMatch = dataInputStream.readBoolean();
            final boolean pending = dataInputStream.readBoolean();
            if (hasMatch) {
                // Music changes are held off until the restore ends, in both the normal path and
                // the exception path.
                loadingState = true;
                startStage(0);
                logic.matchWinner = dataInputStream.readInt();
                logic.scores[0] = dataInputStream.readInt();
                logic.scores[1] = dataInputStream.readInt();
                roundScores[0] = dataInputStream.readInt();
                roundScores[1] = dataInputStream.readInt();
                logic.rallyCount = dataInputStream.readInt();
                logic.servingSide = dataInputStream.readInt();
                // Java evaluates the two reads left to right, matching difficulty levels 0 then 1
                // as written.
                GameLogic.setDifficulty(dataInputStream.readInt(), dataInputStream.readInt());
                // The stage is stored twice; the second read is the one kept.
                currentStage = dataInputStream.readInt();
                currentStage = dataInputStream.readInt();
                GameMenuScreen.gameMode = dataInputStream.readInt();
                GameMenuScreen.continuing = dataInputStream.readBoolean();
                GameMenuScreen.resumePending = dataInputStream.readBoolean();
                OpponentSelectScreen.loadState(dataInputStream);
                if (!pending) {
                    logic.setState(5);
                }
                else {
                    logic.setState(0);
                }
            }
            loadingState = false;
        }
        catch (Exception ex) {
            loadingState = false;
            ex.printStackTrace();
        }
    }
    
    /**
     * Writes the running match to the record store named after the mode ("quickgame" or
     * "challenge"). The field order must match loadState.
     */
    public static void saveState() {
        if (isPlaying() || !isRoundOver()) {
            String s;
            if (GameMenuScreen.gameMode == 0) {
                s = "quickgame";
            }
            else {
                s = "challenge";
            }
            ByteArrayOutputStream byteArrayOutputStream = null;
            DataOutputStream dataOutputStream = null;
            try {
                byteArrayOutputStream = new ByteArrayOutputStream();
                dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                Application.beginSave();
                try {
                    if (!isPlaying() && isRoundOver()) {
                        dataOutputStream.writeBoolean(false);
                    }
                    else {
                        dataOutputStream.writeBoolean(true);
                        dataOutputStream.writeBoolean(resultPending);
                        dataOutputStream.writeInt(logic.matchWinner);
                        dataOutputStream.writeInt(logic.scores[0]);
                        dataOutputStream.writeInt(logic.scores[1]);
                        dataOutputStream.writeInt(roundScores[0]);
                        dataOutputStream.writeInt(roundScores[1]);
                        dataOutputStream.writeInt(logic.rallyCount);
                        dataOutputStream.writeInt(logic.servingSide);
                        dataOutputStream.writeInt(GameLogic.difficultyLevels[0]);
                        dataOutputStream.writeInt(GameLogic.difficultyLevels[1]);
                        dataOutputStream.writeInt(currentStage);
                        dataOutputStream.writeInt(currentStage);
                        dataOutputStream.writeInt(GameMenuScreen.gameMode);
                        dataOutputStream.writeBoolean(GameMenuScreen.continuing);
                        dataOutputStream.writeBoolean(GameMenuScreen.resumePending);
                        OpponentSelectScreen.saveState(dataOutputStream);
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            catch (Exception ex2) {
                try {
                    byteArrayOutputStream.close();
                    dataOutputStream.close();
                }
                catch (Exception ex3) {}
            }
            // Deleting the store first leaves the new store with a single record.
            GameApp.deleteStore(s);
            try {
                final RecordStore store = GameApp.openStore(s);
                if (store != null) {
                    try {
                        store.addRecord(byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.size());
                    }
                    catch (Exception ex4) {
                        ex4.printStackTrace();
                        store.closeRecordStore();
                    }
                    finally {
                        try {
                            byteArrayOutputStream.close();
                            dataOutputStream.close();
                        }
                        catch (Exception ex5) {
                            ex5.printStackTrace();
                        }
                    }
                    store.closeRecordStore();
                }
            }
            catch (Exception ex6) {
                ex6.printStackTrace();
            }
        }
    }
    
    static {
        // Shared defaults set before any instance exists: menu items, effect timers at -1, no
        // stage, and roundOver true so isPlaying starts false. It also sets the camera constants
        // and court corners.
        gameMenu = new Menu();
        replayItem = new MenuItem(false);
        quickPlayItem = new MenuItem(true);
        cameraToggleItem = new MenuItem(true);
        challengeItem = new MenuItem(true);
        forceWinItem = new MenuItem(true);
        unlockAllItem = new MenuItem(true);
        forceWin = false;
        unlockAll = false;
        fireballTimer = -1;
        dustTimer = -1;
        fireballElapsed = 0;
        dustElapsed = 0;
        segment = 0;
        stageTime = 0;
        kickoffTimer = 0;
        powerBarBounds = new Rect(0, 0, 0, 0);
        spinBarBounds = new Rect(0, 0, 0, 0);
        final int[] netPoint = { 0, FixedMath.parseFixed("14.75"), 196608 };
        // Court corners at x ±7.65, y ±13.7 and height 7.59, in the row order isInsideCourt
        // expects: 0 and 1 at +y, 2 and 3 at -y.
        cameraOffsets = new int[][] { { FixedMath.parseFixed("-7.65"), FixedMath.parseFixed("13.7"), FixedMath.parseFixed("7.59") },
                { FixedMath.parseFixed("7.65"), FixedMath.parseFixed("13.7"), FixedMath.parseFixed("7.59") },
                { FixedMath.parseFixed("7.65"), FixedMath.parseFixed("-13.7"), FixedMath.parseFixed("7.59") },
                { FixedMath.parseFixed("-7.65"), FixedMath.parseFixed("-13.7"), FixedMath.parseFixed("7.59") } };
        cameraMatrix = new int[4][4];
        tmpVec = new int[4];
        currentStage = -1;
        roundOver = true;
        roundScores = new int[2];
        menuOpen = false;
        resultPending = true;
        playerVelX = new int[2];
        playerVelY = new int[2];
        playerVelZ = new int[2];
        spinAngles = new int[2];
        spinPower = new int[2];
        spinMode = new int[] { 0, 0 };
        spinState = 0;
        spinLatch = false;
        hitSpinFlag = false;
        cameraMatrixA = new int[4][4];
        cameraMatrixB = new int[4][4];
        // Perspective parameters for Renderer3D.perspective. cameraScale holds 1.0 for camera 0
        // and 0.75 for camera 1.
        cameraDist = FixedMath.parseFixed("8.5");
        cameraFov = FixedMath.parseFixed("400.0");
        cameraScale = new int[] { FixedMath.parseFixed("1"), FixedMath.parseFixed("0.75") };
        cameraMode = -1;
        cameraRotA = new int[3];
        cameraRotB = new int[3];
        tmpDelta = new int[3];
        messageBox = new TextBox();
        final int[] textPalette = { 13340993, 4685953, 2971768, 7891537, 11051131, 6059602, 10047113, 3559833, 6246265, 5595252, 5849472, 3617091 };
        smashVisible = false;
        ballHit = false;
        roundPoints = 0;
        bestScore = 0;
        blinkLimit = 0;
        blinkTimer = 0;
        blinkFrame = 0;
        blinkOn = true;
        aimOffsetX = new int[] { 0, -24, 24, 0, 0 };
        aimOffsetY = new int[] { 0, 0, 0, -24, 24 };
        ballMatrix = new int[4][4];
        ballRotation = new int[] { 0, 0 };
        maxBallDist = 327680;
        invMaxDist = (int)(4294967296L / maxBallDist);
        twoFixed = 131072;
        oneFixed = 65536;
        ballOffset = new int[3];
        final int[] frameSteps = { 0, 4, 8, 9 };
        shadowPos = new int[3];
        trailX = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        trailY = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        trailIndex = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        final int[][] layoutPoints = { { 50, 82 }, { 71, 71 }, { 25, 75 } };
        stageYOffset = new int[] { 16, 31, 29 };
        bgScrollX = 0;
        bgTick = 0;
        bgTickLimit = 4;
        butterflyTick = 0;
        butterflyCounter = 0;
        butterflyRate = 1;
        londonRate = 4;
        butterflyFrame = 0;
        londonBoatX = 0;
        londonBoatY = 0;
        // Back-and-forth frame order for the butterfly: 12 entries, from 6 down to 0 and back up
        // to 5.
        butterflyFrames = new int[] { 6, 5, 4, 3, 2, 1, 0, 1, 2, 3, 4, 5 };
        loadingState = false;
    }
}
