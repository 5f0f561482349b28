package com.dorbeno.j2me.game;
import com.dorbeno.j2me.lib.gfx.Buffer;
import com.dorbeno.j2me.lib.gfx.Geometry;
import com.dorbeno.j2me.lib.gfx.Layer;
import com.dorbeno.j2me.lib.ui.screen.BaseScreen;
import com.dorbeno.j2me.lib.ui.screen.MenuScreen;
import com.dorbeno.j2me.lib.ui.screen.Panel;
import com.dorbeno.j2me.lib.ui.screen.View;
import com.dorbeno.j2me.lib.ui.control.Renderable;
import com.dorbeno.j2me.lib.ui.control.Widget;
import com.dorbeno.j2me.lib.text.TextResources;
import com.dorbeno.j2me.lib.sound.Effects;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.MathUtil;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public class GameScreen extends BaseScreen implements Renderable
{
    public static GameState gameState;

    public static boolean paused = false;

    public static boolean aimingEnabled = false;

    private static boolean loaded = false;

    public static int replayMoves = 0;

    public static boolean dirty = false;

    public static int[] cursorPos = null;

    public static int[] pointerOffset = new int[2];

    public static int stepScale = 1;

    private static int cueAngle = 64;

    public static int aimX = 0;

    public static int selectedIndex = 0;

    public static int angle = 32768;

    private static int lastTick = 0;

    private static Buffer gameArchive;

    private static Buffer layerMatrixB;

    private static Buffer[] sprites;

    private static Image backgroundImage;

    private static Image overlayImage;

    private static Layer[] ballSprites = new Layer[8];

    private static Image backImage;

    private static Layer crosshairSprite;

    private static boolean clipDirty;

    private static Panel dialog;

    public static Panel mainMenu;

    private static Widget ebCstr;

    private static Widget optionsButton;

    private static Widget aidButton;

    private static Widget settingsButton;

    private static Widget forceWinButton;

    private static Widget forceWinAllButton;

    private static Widget backButton2;

    public static boolean dialogOpen;

    private static boolean hasOverlay;

    private static Panel optionsPanel;

    private static Widget difficultyEasy;

    private static Widget difficultyNormal;

    private static Widget difficultyHard;

    private static Widget cameraA;

    private static Widget clearCommand;

    private static Widget cameraB;

    private static Widget cameraC;

    private static Widget menuSecondary;

    private static View bottomLayout;

    private static Panel gameMenu;

    private static Widget downButton;

    private static Widget backButton3;

    private static Widget buttonPanel;

    private static Widget exitButton;

    private static int pageIndex;

    private static int frameIndex;

    private static int screenHeight;

    private static int footerHeight;

    private BaseScreen parentScreen;

    private Widget ballView;

    private boolean focusOnBack;

    private int currentLevel2;

    private static String[][] levelImageNames;

    private static String[][] cushionNames;

    private static int cursor;

    private int hoverIndex;

    private static int targetIndex;

    public static int menuState;

    private static int animFrame;

    private static boolean hasBallsLeft;

    private static int[] tempVector2;

    public static byte[] boardSnapshot;

    private static int lastValue;

    private static int ballCount;

    private static byte[] pendingData;

    private static Vector currentBreak;

    private static int dirtyFlag;

    private static int[][] cellTable;

    private static int baseOffset;

    private static int menuHeight;

    private static int bobOffset;

    private static int currentLevel;

    private static int[] frameIndices;

    private static int lastIndex;

    private static String errorMessage;

    public static String[] labels;

    private static int[][] ringPoints;

    public static boolean needsRedraw;

    public void processControlExecuted()
    {
        // While a menu transition runs, the click stays recorded and is handled on a later call,
        // since the pending screen and widget are not cleared here.
        if (GameMenuScreen.transitionActive) return;
        // Both the source screen and the clicked widget must be set; either being null means no
        // click is pending.
        if (parentScreen == null || ballView == null) return;
        BaseScreen prevScreen = parentScreen;
        Widget clickedButton = ballView;
        if (focusOnBack)
        {
            focusOnBack = false;
            GameMenuScreen.toggleSound();
        }
        if (prevScreen == mainMenu)
        {
            if (clickedButton == settingsButton)
            {
                GameApp.saveAll();
                GameApp.startMenu();
                ((MenuScreen)GameMenuScreen.instance).showMessage("" + TextResources.get(116) + "", 31, 32, true);
            }
            if (clickedButton == aidButton)
            {
                GameApp.startMenu();
                ((MenuScreen)GameMenuScreen.instance).showMessage("" + TextResources.get(178) + "", 23, 24, true);
            }
            if (clickedButton == optionsButton)
            {
                // The assignment flips levelsLocked and then tests the new value, so the message
                // update and cue stage reset run only when the flag has just become true.
                if (GameMenuScreen.levelsLocked = !GameMenuScreen.levelsLocked)
                {
                    updateMessage();
                    gameState.cueStage = 0;
                }
                dialogOpen = false;
            }
            if (clickedButton == forceWinButton || clickedButton == forceWinAllButton)
            {
                if (GameState.pageMode == 0)
                {
                    updateMaxTurn(GameState.focusIndex);
                }
                if (GameState.pageMode == 0)
                {
                    updateMaxScore(0, 6, GameState.focusIndex);
                }
                mergeScores(1, 0);
                GameState.stage = 2;
                if (clickedButton == forceWinAllButton)
                {
                    // Integer division, so with stepScale 1 the offset is 0 and with stepScale 5
                    // it is 2.
                    pointerOffset[0] = stepScale / 2;
                }
                endShot(0);
                dialogOpen = false;
            }
            if (clickedButton == backButton2)
            {
                // 65 sets bits 0 and 6 of the flags word.
                GameState.flags = 65;
                GameState.counters[0] = 7;
                GameState.counters[1] = 0;
            }
        }
        if (prevScreen == gameMenu)
        {
            if (clickedButton == backButton3)
            {
                if (GameState.gameType == 3)
                {
                    pendingData = boardSnapshot;
                }
                else
                {
                    pendingData = gameState.snapshot();
                }
                // Replay starts from the last recorded step of the break; the buttonPanel branch
                // below starts from step 0 instead.
                GameState.saveIndex = currentBreak.size() - 1;
                replayNextStep();
                dialogOpen = false;
            }
            if (clickedButton == buttonPanel)
            {
                if (GameState.gameType == 3)
                {
                    pendingData = boardSnapshot;
                }
                else
                {
                    pendingData = gameState.snapshot();
                }
                GameState.saveIndex = 0;
                replayNextStep();
                dialogOpen = false;
            }
            if (clickedButton == exitButton)
            {
                GameMenuScreen.fightingWithScore = true;
                GameApp.showPanel(GameMenuScreen.rulesScreen);
                dialogOpen = false;
            }
        }
        if (prevScreen == optionsPanel)
        {
            if (clickedButton == menuSecondary)
            {
                GameApp.saveAll();
                GameApp.startMenu();
                ((MenuScreen)GameMenuScreen.instance).showMessage("" + TextResources.get(116) + "", 31, 32, true);
            }
            if (clickedButton == cameraB)
            {
                // Undo needs both a stored board and at least one recorded step; after one undo
                // the snapshot is dropped, so a second undo in a row does nothing.
                if (boardSnapshot != null && currentBreak.size() > 0)
                {
                    currentBreak.removeElement(currentBreak.lastElement());
                    GameState.saveIndex = currentBreak.size();
                    gameState.loadBoard(boardSnapshot);
                    GameState.counters[0] = lastValue;
                    GameState.focusIndex = lastValue;
                    updateTimeText();
                    updateCamera();
                    boardSnapshot = null;
                }
                dialogOpen = false;
            }
            if (clickedButton == cameraC)
            {
                GameState.restartPending = true;
                frameIndex = 0;
                setMenuTarget(10);
                dialogOpen = false;
            }
            if (clickedButton == difficultyEasy || clickedButton == difficultyNormal || clickedButton == difficultyHard || clickedButton == cameraA)
            {
                // Maps the four buttons to replayMoves 0 to 3 in the order easy, normal, hard,
                // cameraA.
                replayMoves = (clickedButton == difficultyEasy ? 0 : (clickedButton == difficultyNormal ? 1 : (clickedButton == difficultyHard ? 2 : 3)));
                resetGame();
                GameState.setLevel(1);
                GameState.reset();
                gameState.update();
                GameState.restartPending = true;
                frameIndex = 0;
                setMenuTarget(10);
                dialogOpen = false;
            }
            if (clickedButton == clearCommand)
            {
                // Clears bits 1 to 6 and keeps bit 0 and every bit above 6; flags of 65 become 1.
                for (int bit = 1; bit < 7; bit++)
                {
                    GameState.flags &= ~(1 << bit);
                }
                for (int slot = 1; slot < 7; slot++)
                {
                    gameState.clearSlot(slot);
                }
                dialogOpen = false;
            }
        }
        // Titles are refreshed only once the handlers above have closed the dialog.
        if (!dialogOpen)
        {
            updateTitles(gameState.currentIndex);
        }
        // Clearing the pending click makes each executed control act exactly once.
        parentScreen = null;
        ballView = null;
    }

    private static void handleGameEnd()
    {
        // Only game state 2 is handled; in any other state the game end is ignored.
        if (GameApp.state != 2)
        {
            return;
        }
        if (GameMenuScreen.exitMode == 3)
        {
            GameState.busy = true;
            GameApp.setMode(1);
            ((MenuScreen)GameMenuScreen.instance).setActive(false);
            ((MenuScreen)GameMenuScreen.instance).setItemVisible(GameMenuScreen.continueItem, false);
            if (GameMenuScreen.hasSavedGame)
            {
                ((MenuScreen)GameMenuScreen.instance).setItemVisible(GameMenuScreen.rulesScreen, false);
            }
            else
            {
                ((MenuScreen)GameMenuScreen.instance).setItemVisible(GameMenuScreen.newGameItem, false);
            }
            GameMenuScreen.instance.setMode(MenuScreen.defaultMode);
            return;
        }
        // Scores are merged before routing for exit modes 0 and 1 only.
        if (GameMenuScreen.exitMode == 0 || GameMenuScreen.exitMode == 1)
        {
            mergeScores(2, 1);
        }
        if (GameState.activePlayer == 0)
        {
            GameMenuScreen.instance.showHint(labels[1], pointerOffset[0] + pointerOffset[1], pointerOffset[0]);
        }
        // With aiming enabled the tutorial screen takes over and the exit mode is not consulted.
        if (aimingEnabled)
        {
            GameApp.showPanel(GameMenuScreen.tutorialScreen);
            return;
        }
        if (GameMenuScreen.exitMode == 0)
        {
            GameApp.setBackScreen(GameMenuScreen.resultsScreen);
            switch (GameState.gameType)
            {
                case 0:
                    if (GameState.activePlayer == 0)
                    {
                        GameApp.showPanel(GameMenuScreen.levelSelectScreen);
                        return;
                    }
                    GameApp.showPanel(GameMenuScreen.levelSelectScreen);
                    return;
                case 2:
                case 3:
                    GameApp.showPanel(GameMenuScreen.tournamentScreen);
                    return;
                default:
                    GameApp.startMenu();
                    return;
            }
        }
        if (GameMenuScreen.exitMode == 2)
        {
            GameApp.showPanel(GameMenuScreen.levelSelectScreen);
            return;
        }
        if (GameMenuScreen.exitMode == 4)
        {
            GameApp.setBackScreen(GameMenuScreen.resultsScreen);
            GameApp.showPanel(GameMenuScreen.tournamentScreen);
            return;
        }
        // Any exit mode without its own branch returns to the start menu.
        GameApp.startMenu();
    }

    public final void unloadResources()
    {
        bottomLayout.reset();
        // A failing release is logged, and the releases after it in this block are skipped.
        try
        {
            currentLevel2 = -1;
            hoverIndex = -1;
            backgroundImage = null;
            overlayImage = null;
            gameArchive.release();
            for (int i = 0; i < sprites.length; i++)
            {
                sprites[i].release();
            }
            layerMatrixB.release();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private void showMainMenu()
    {
        try
        {
            // Game types 1 and 2 use row 1 of the image name tables; every other type uses row 0.
            currentLevel = GameState.gameType == 1 || GameState.gameType == 2 ? 1 : 0;
            setImageIndex(0);
            layoutPanel(mainMenu);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private void setImageIndex(int poolIndex)
    {
        // Does nothing when this pool index is already shown or resources are not loaded yet.
        if (currentLevel2 == poolIndex || !loaded) return;
        needsRedraw = true;
        // Images are reloaded only when the frame type changes, so pool indices that share a type
        // reuse the loaded images.
        if (hoverIndex != frameIndices[poolIndex])
        {
            backgroundImage = null;
            overlayImage = null;
            int currentType = frameIndices[poolIndex];
            backgroundImage = Buffer.loadImage(new StringBuffer().append(levelImageNames[currentLevel][currentType]).append(".png").toString());
            int imageIndex;
            // Only image types 1 to 4 have a cushion overlay
            overlayImage = (imageIndex = frameIndices[poolIndex]) == 1 || imageIndex == 2 || imageIndex == 3 || imageIndex == 4 ? Buffer.loadImage(new StringBuffer().append(cushionNames[currentLevel][imageIndex]).append(".png").toString()) : null;
            hoverIndex = frameIndices[poolIndex];
        }
        // Becomes 0 when no background image is loaded, so the offsets below are computed from a
        // zero height.
        cursor = backgroundImage != null ? backgroundImage.getHeight() : 0;
        if (poolIndex == 0)
        {
            menuHeight = screenHeight - footerHeight;
            // Centres the image over the menu area. An image 400 high with a menu height of 300
            // gives baseOffset 50.
            baseOffset = (cursor - menuHeight) / 2;
            // Centres the menu area within the screen. A screen 320 high with a 20-pixel footer
            // gives menuHeight 300 and bobOffset 10.
            bobOffset = (screenHeight - menuHeight) / 2;
        }
        currentLevel2 = poolIndex;
        // Signals that the newly selected image has to be drawn.
        dirtyFlag = 1;
    }

    public static void setScale(int scale)
    {
        // Changing the scale also zeroes the pointer offsets and clears the clip flag.
        pointerOffset[0] = 0;
        pointerOffset[1] = 0;
        clipDirty = false;
        GameScreen.stepScale = scale;
    }

    private static void initRandomParams()
    {
        // The cue angle is randomised in the range 60 to 68 on every reset; the other aim values
        // go back to fixed defaults.
        cueAngle = GameState.randomInRange(60, 68);
        aimX = 0;
        selectedIndex = 0;
        angle = 32768;
    }

    public static void resetGame()
    {
        dialogOpen = false;
        hasOverlay = false;
        needsRedraw = true;
        // The recorded break and its ball count are emptied before the limits and labels are
        // rebuilt.
        currentBreak.removeAllElements();
        ballCount = 0;
        initRandomParams();
        lastIndex = -1;
        initLimits();
        cursorPos = null;
        dirty = false;
        updateLabels();
        gameState.clearAll();
        for (int i = 0; i < GameState.ballTotal; i++)
        {
            // Each component is a whole number from randomInRange(0, 10) in 16.16 fixed point, so
            // 3 is stored as 196608; the vector is then scaled to unit length.
            ringPoints[i][0] = 65536 * GameState.randomInRange(0, 10);
            ringPoints[i][1] = 65536 * GameState.randomInRange(0, 10);
            ringPoints[i][2] = 65536 * GameState.randomInRange(0, 10);
            Geometry.normalize3(ringPoints[i], ringPoints[i]);
        }
        Application.refresh();
    }

    public static void stopAllSounds()
    {
        Effects.stopChannel(0);
        Effects.setChannelEnabled(0, false);
        Effects.setChannelEnabled(1, true);
    }

    public static boolean isReady()
    {
        if (!GameState.busy)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public static void setMenuTarget(int sceneIndex)
    {
        // A transition to the same target is already pending.
        if (menuState == 2 && targetIndex == sceneIndex) return;
        // With no transition pending, asking for the scene already shown does nothing; otherwise
        // menuState 2 marks a transition to targetIndex.
        if (menuState != 2 && gameState.currentIndex == sceneIndex) return;
        targetIndex = sceneIndex;
        menuState = 2;
    }

    private static void loadPending()
    {
        if (!hasBallsLeft)
        {
            if (!TournamentScreen.isFinalStage())
            {
                showCommentator(TournamentScreen.getStatusText());
            }
        }
        else
        {
            if (!TournamentScreen.isFinalStage())
            {
                showCommentator(TournamentScreen.buildScoreSummary());
            }
        }
    }

    private static int findClosestNeighbor()
    {
        int bestId = -1;
        int count = gameState.getActiveCount();
        int i = 0;
        // Starts at the largest int, so the first ball that passes the line-of-sight test always
        // becomes the best so far.
        int bestDist = Integer.MAX_VALUE;
        int[] cue = GameState.ballPositions[0];
        while ((i = MathUtil.nextBit(count, i)) != -1)
        {
            int[] ball = GameState.ballPositions[i];
            // Squared distance in 16.16 fixed point. Each product is taken in long and shifted
            // back by 16, so it does not overflow int. For example, dx = 2.0 (131072) gives
            // 17179869184 >> 16 = 262144, which is 4.0.
            int dist = (int)((long)(ball[0] - cue[0]) * (long)(ball[0] - cue[0]) >> 16) + (int)((long)(ball[1] - cue[1]) * (long)(ball[1] - cue[1]) >> 16);
            if (dist < bestDist)
            {
                int ballId = i;
                int[] from = cue;
                int[] to = ball;
                // Unit direction from the cue ball towards the candidate, used for the hit test
                // below.
                tempVector2[0] = to[0] - from[0];
                tempVector2[1] = to[1] - from[1];
                Geometry.normalize2(tempVector2, tempVector2);
                // Only accept a ball the cue ball would hit first along this line
                int fromId = GameState.resolveHit(GameState.ballPositions, from, tempVector2, null, GameState.flags);
                if (fromId == ballId)
                {
                    bestId = i;
                    bestDist = dist;
                }
            }
        }
        // Returns -1 when no ball can be hit directly.
        return bestId;
    }

}
