package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.Input;
import com.dorbeno.j2me.lib.gfx.Layer;
import com.dorbeno.j2me.lib.gfx.Transform;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.text.Strings;
import com.dorbeno.j2me.lib.ui.BitmapFont;
import com.dorbeno.j2me.lib.ui.view.BaseScreen;
import com.dorbeno.j2me.lib.ui.view.View;
import com.dorbeno.j2me.lib.ui.view.ViewManager;
import com.dorbeno.j2me.lib.ui.widget.Renderable;
import com.dorbeno.j2me.lib.ui.widget.Widget;
import javax.microedition.lcdui.Image;

public class GameScreen extends BaseScreen implements Renderable {

    // Public state and configuration used across game screens.
    public static GameState gameState;
    public static boolean paused = false;
    public static boolean aimingEnabled = false;
    private static boolean loaded = false;
    public static int selectedIndex = 0;
    public static boolean dirty = false;
    public static int[] cursorPos = (int[])null;
    public static int[] ballsPotted = new int[2];
    public static int frameScale = 1;
    public static int aimX = 0;
    public static int replayAutoNext = 0;
    private static Image backImage;
    private static Layer markerFrame;
    private static Layer[] arrowSprites = new Layer[2];
    private static BitmapFont graphicsContext;
    public static boolean dialogOpen;
    private static boolean hasOverlay;
    private static Widget difficultyHard;
    private static Widget cameraA;
    private static Widget cameraB;
    private static View messageBox;
    private static View bottomLayout;
    private static Widget downButton;
    private static Widget buttonPanel;
    private static int lineCount;
    private static int screenWidth;
    private static int screenHeight;
    private Widget ballView;
    private static int delayTicks;
    private static boolean isReady;
    private static int scaleFactor;
    private static int currentOffset;
    private static int baseOffset;
    private static int menuHeight;
    private static int lastIndex;
    private static int barSize;
    private static int baseY;
    private static int[] pointBuffer;
    private static int[][] pointBuffer2;
    public static boolean needsRedraw;

    public static void resetGame2() {
        GameState.turnCounter = 0;
        dialogOpen = false;
        lastIndex = -1;
        GameState.bonus = 0;
        // lastIndex is set to -1 before replayNextStep so that no earlier step counts as already
        // shown.
        replayNextStep();
    }

    public static void setScreenMode(int mode) {
        selectedIndex = mode;
        if(GameState.phase == 3 || GameState.phase == 4) {
            GameApp.loadResource(TournamentScreen.getReplayPath());
        }
        // The checks run in sequence and are not exclusive. Phase 0 is moved to 2 and then handled
        // by the phase 2 block, which sets it to 1 and clears the state a second time.
        if(GameState.phase == 1) {
            GameState.setPhase(1);
            gameState.clear();
            gameState.setStatus(0);
        }
        if(GameState.phase == 0) {
            GameState.setPhase(2);
            gameState.clear();
        }
        if(GameState.phase == 2) {
            GameState.setPhase(1);
            gameState.clear();
            initRandomParams();
        }
        if(GameState.phase == 3 || GameState.phase == 4) {
            messageBox.clear();
            messageBox.append(graphicsContext, TournamentScreen.getLevelName());
            messageBox.append(ViewManager.descriptionFont, "\n\n" + TournamentScreen.getLevelDescription());
            messageBox.layout();
            gameState.setStatus(11);
        }
    }

    public static String formatTime(int millis) {
        // Seconds are taken modulo 60 and minutes are not wrapped, so 3725000 ms gives "62:05".
        int seconds = millis / 1000 % 60;
        int minutes = millis / 60000;
        return "" + Application.padNumber(minutes, 2, '0') + ":" + Application.padNumber(seconds, 2, '0');
    }

    public static void showGameOver(String scoreText, int levelId, int levelPhase) {
        // phase is set first so the else branch runs when there is no score text. The later checks
        // read the value that is set here.
        GameState.phase = 0;
        if(scoreText != null) {
            GameState.phase = 2;
            selectedIndex = 0;
            GameState.setPhase(1);
            GameState.reset();
            gameState.clear();
            // phase and selectedIndex are set again after setPhase and reset, which may change
            // them.
            GameState.phase = 2;
            selectedIndex = 0;
            GameState.pageIndex = 0;
        } else {
            selectedIndex = 2;
            GameState.setPhase(2);
            GameState.reset();
            gameState.clear();
            GameState.pageIndex = 0;
        }
        // A levelId of zero marks elapsed as -1, and any other value resets it to 0.
        if(levelId == 0) {
            GameState.elapsed = -1;
        } else {
            GameState.elapsed = 0;
        }
        GameState.menuState = 3;
        String contentText = "";
        bottomLayout.clear();
        if(GameState.phase == 2) {
            bottomLayout.append(graphicsContext, "" + Strings.get(207) + "\n");
            bottomLayout.append(ViewManager.bodyFont, TournamentScreen.getLevelDescription() + "\n");
            int referenceTime = GameMenuScreen.targetScore;
            contentText = contentText + "" + Strings.get(209) + ": " + formatTime(referenceTime) + "\n";
        } else {
            if(GameState.score > 0 || levelId > 0) {
                bottomLayout.append(graphicsContext, "" + Strings.get(207) + "\n");
                bottomLayout.append(ViewManager.bodyFont, TournamentScreen.getLevelDescription() + "\n");
            }
            if(GameState.score > 0) {
                contentText = contentText + "" + Strings.get(208) + ": " + GameState.score + "\n";
            } else if(levelId > 0) {
                // The same split as formatTime, but minutes are left unpadded here.
                int seconds = GameState.elapsed / 1000 % 60;
                int minutes = GameState.elapsed / 60000;
                contentText = contentText + "" + Strings.get(209) + ": " + minutes + ":" + Application.padNumber(seconds, 2, '0') + "\n";
            }
        }
        bottomLayout.append(ViewManager.bodyFont, contentText);
        bottomLayout.layout();
        dirty = false;
        cursorPos = (int[])null;
        updateTimeText();
    }

    private static boolean isPlayingState() {
        int status = gameState.stage;
        if((status==2 || status==3 || status==4 || status==8 || status==10)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only the playing stages (2, 3, 4, 8 and 10) rebuild the message. Every other stage leaves
     * the current text as it is.
     */
    private static void updateMessage() {
        if(isPlayingState()) {
            messageBox.clear();
        }
        if(isPlayingState()) {
            String messageText = "";
            switch(gameState.stage) {
            case 2:
                messageBox.geometry.x = (short)(arrowSprites[0].getFrameWidth(0) + Input.scale(8));
                messageBox.geometry.width = (short)(screenWidth - messageBox.geometry.x);
                messageText = messageText + Strings.get(194) + "";
                break;
            case 3:
                messageText = messageText + Strings.get(195) + "";
                break;
            case 4:
                messageBox.geometry.x = (short)(arrowSprites[0].getFrameWidth(0) + Input.scale(12));
                messageBox.geometry.width = (short)(screenWidth - messageBox.geometry.x);
                messageText = messageText + Strings.get(196) + "";
                break;
            case 8:
                // In stage 8 the box is inset by barSize + 2 on both sides, so the width loses
                // twice the x offset.
                messageBox.geometry.x = (short)(barSize + 2);
                messageBox.geometry.width = (short)(screenWidth - (messageBox.geometry.x << 1));
                if(lineCount == 0) {
                    messageText = messageText + Strings.get(198) + "" + Strings.get(199) + "";
                } else {
                    messageText = messageText + Strings.get(200) + "";
                }
                break;
            case 10:
                messageText = messageText + Strings.get(201) + "";
                break;
            default:
                break;
            }
            // The height is worked out from the current y before y is reset below, so it uses the
            // previous position.
            messageBox.geometry.height = (short)(baseY - messageBox.geometry.y);
            messageBox.append(ViewManager.messageFont, messageText);
            messageBox.layout();
            ViewManager.resetAnimation();
            // The box starts at twice the font height and is then animated for 500 ms.
            messageBox.geometry.y = (short)(graphicsContext.getHeight() << 1);
            ViewManager.animate(messageBox, 24, 0, 500);
        }
    }

    static void startDelay() {
        // A delay of 2000, most likely milliseconds given the 500 ms animation, during which
        // isReady stays set.
        delayTicks = 2000;
        isReady = true;
    }

    private static void drawBand(int offsetY, boolean flag) {
        if (flag) {
            // Fixed-point (16.16) division of the screen width by the scale factor
            int bandHeight = (int) (((long) (screenWidth < 0 ? -(-screenWidth << 16) : screenWidth << 16) << 16) / scaleFactor) < 0
                    ? -(-(int) (((long) (screenWidth < 0 ? -(-screenWidth << 16) : screenWidth << 16) << 16) / scaleFactor) >> 16)
                    : (int) (((long) (screenWidth < 0 ? -(-screenWidth << 16) : screenWidth << 16) << 16) / scaleFactor) >> 16;
            // The band is centred vertically inside the screen height, then shifted by offsetY.
            Transform.setViewport(0, offsetY + ((screenHeight - bandHeight) >> 1), screenWidth, bandHeight);
            return;
        }
        Transform.setViewport(0, offsetY, screenWidth, screenHeight);
    }

    private void updatePosition(int[] position) {
        pointBuffer[0] = position[0];
        pointBuffer[1] = position[1];
        pointBuffer[2] = GameBounds.limit;
        drawBand(0, true);
        Transform.project(pointBuffer2[0], pointBuffer);
        int deltaY = 0;
        // The projected y is in 16.16 fixed point; this takes the integer part, rounding toward
        // zero for negative values.
        deltaY = (pointBuffer2[0][1] < 0 ? -(-pointBuffer2[0][1] >> 16) : pointBuffer2[0][1] >> 16);
        // Measured relative to the middle of the menu area, so a point at the centre gives zero
        // offset.
        deltaY -= menuHeight / 2;
        // Maps the projected vertical position to an offset that moves the opposite way, at four
        // times baseOffset per menuHeight of distance from centre. Example: baseOffset 10,
        // menuHeight 100 and deltaY 20 give -4*10*20/100 = -8, which is then clamped to the range
        // -baseOffset..baseOffset.
        int clampedOffset = -4 * baseOffset * deltaY / menuHeight;
        if(clampedOffset < -baseOffset) {
            clampedOffset = -baseOffset;
        }
        else if(clampedOffset > baseOffset) {
            clampedOffset = baseOffset;
        }

        // The target is also shifted up by half the space left outside the menu, so a zero clamped
        // offset centres the menu on screen.
        int targetOffset = clampedOffset - (screenHeight - menuHeight) / 2;
        if (targetOffset != currentOffset) {
            // The step budget is three times the remaining distance, but never below 75, so even
            // small gaps get a minimum slice of movement per call before time scaling.
            int numBandSteps = 3 * Math.abs(currentOffset - targetOffset);
            if (75 > numBandSteps) {
                numBandSteps = 75;
            }
            // Fixed-point (16.16) multiplication by the application's time scale
            int scaledSteps = (((numBandSteps < 0 ? -(-numBandSteps << 16) : numBandSteps << 16) ^ Application.timeScale) & 0x8000000)
                    != 0 ? -(int) ((long) -(numBandSteps < 0 ? -(-numBandSteps << 16) : numBandSteps << 16) * Application.timeScale >> 16)
                    : (int) ((long) (numBandSteps < 0 ? -(-numBandSteps << 16) : numBandSteps << 16) * Application.timeScale >> 16);
            // Converts the time-scaled 16.16 step count back to whole steps, rounding toward zero.
            // A time scale of 0.5 (0x8000) turns 75 steps into 37.
            int numBandStepsScaled = scaledSteps < 0 ? -(-scaledSteps >> 16) : scaledSteps >> 16;
            // Moves currentOffset one pixel per step toward targetOffset and never past it; once
            // they are equal the remaining steps do nothing.
            for (int step = 0; step < numBandStepsScaled; ++step) {
                if (targetOffset < currentOffset) {
                    --currentOffset;
                    continue;
                }
                if(targetOffset <= currentOffset) continue;
                ++currentOffset;
            }
        }
        drawBand(currentOffset, true);
        needsRedraw = true;
    }

    private static boolean isMatchDecided() {
        boolean over = false;
        // A side wins once it holds a strict majority of frameScale frames. Example: frameScale 5
        // needs 3 frames.
        int target = frameScale / 2 + 1;
        if(ballsPotted[0] >= target || ballsPotted[1] >= target) {
            over = true;
        }
        // The match is also decided once every frame has been played, even if no side reached the
        // majority.
        if(over || ballsPotted[0] + ballsPotted[1] == frameScale) {
            return true;
        } else {
            return false;
        }
    }

}
