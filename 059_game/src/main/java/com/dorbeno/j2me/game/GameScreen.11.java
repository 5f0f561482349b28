/*
 * Holds the game screen's shared state in static fields and rebuilds it from a saved stream.
 * loadState reads the fields positionally in one fixed order. Partway through, it calls initGame
 * and then setState with a phase read earlier, and only after that does it read the names, game
 * state and stats. The stat helpers work on a two-row table and fold one side's row into the other
 * with mergeStats.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.graphics.BitmapFont;
import com.dorbeno.j2me.lib.graphics.SpriteAnimation;
import com.dorbeno.j2me.lib.ui.menu.MenuItem;
import com.dorbeno.j2me.lib.ui.menu.MenuListener;
import com.dorbeno.j2me.lib.ui.screen.Screen;
import com.dorbeno.j2me.lib.ui.screen.ScreenManager;
import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public class GameScreen extends Screen implements MenuListener {

    private static Image backgroundImage;
    public static GameState gameState;
    public static boolean hasSavedState = false;
    public static boolean controlsLocked = false;
    public static int[] savedShot = null;
    private static int[] bestTime = new int[2];
    public static int difficulty = 1;
    private static int frameCounter = 0;
    private static BitmapFont fontBuffer;
    private static SpriteAnimation[] spriteCache = new SpriteAnimation[8];
    private static SpriteAnimation cursorSprite;
    private static SpriteAnimation focusSprite;
    // Two rows of seven stats; indices 0..5 are summed, index 6 keeps a maximum.
    public static int[][] stats;
    private static boolean paused;
    private static boolean finished;
    private static MenuItem activeScreen;
    private static MenuItem bufferSurface;
    private static int hasBonus;
    private static int screenHeight;
    private static int barHeight;
    private static int bottomBarHeight;
    private static int coins;
    public static int phase;
    private static int cameraX;
    private static int score;
    private static Vector activeSprites;
    private static Vector bestHistory;
    private static int bonus;
    private static int currentScroll;
    private static int cameraOffsetY;
    public static String[] playerNames;
    private static int[] labelWidths;

    /**
     * Restores a saved game from the stream; does nothing if the leading flag is false.
     */
    protected static void loadState(DataInputStream stream) {
        try {
            boolean readBoolean;
            // Every field below is read in sequence with no markers, so the order must match
            // whatever wrote the stream exactly; one extra or missing read shifts every later
            // value.
            if (readBoolean = stream.readBoolean()) {
                hasSavedState = stream.readBoolean();
                GameScreen.controlsLocked = stream.readBoolean();
                GameState.level = stream.readInt();
                int savedPhase = stream.readInt();
                difficulty = stream.readInt();
                bestTime[0] = stream.readInt();
                bestTime[1] = stream.readInt();
                GameState.round = stream.readInt();
                int savedMode = stream.readInt();
                // Mode is forced to 3 before setMode is given the saved value, and GameState.mode
                // is later overwritten again by another int read from the stream.
                GameState.mode = 3;
                GameState.setMode(savedMode);
                GameState.timer = stream.readInt();
                // The saved phase is held in a local until initGame has run, and everything read
                // after this point is stored only after initGame and setState have finished.
                initGame();
                setState(savedPhase);
                playerNames[0] = stream.readUTF();
                playerNames[1] = stream.readUTF();
                // Each width is measured with the default font right after the name is read, so
                // each width matches its loaded name.
                labelWidths[0] = ScreenManager.defaultFont.getTextWidth(playerNames[0]);
                labelWidths[1] = ScreenManager.defaultFont.getTextWidth(playerNames[1]);
                GameState.extraEnabled = stream.readBoolean();
                // A negative saved count becomes 0, which the game-over check at the end of the
                // load then treats as no lives left.
                if ((GameState.lives = stream.readInt()) < 0) {
                    GameState.lives = 0;
                }
                GameState.highScore = stream.readInt();
                GameState.bonusScore = stream.readInt();
                GameState.slotCount = stream.readInt();
                // The loop starts at 2, so slots 0 and 1 are never read from the stream; with
                // slotCount 5 it reads slots 2, 3 and 4.
                for (int i = 2; i < GameState.slotCount; i++) {
                    GameState.slotValues[i] = stream.readInt();
                }
                gameState.readState(stream);
                GameState.readProgress(stream);
                GameState.readSettings(stream);
                gameState.selectSide(1);
                // The values are interleaved by index: side 0 then side 1 for index 0, then both
                // sides for index 1, and so on up to index 6.
                for (int i = 0; i < 7; i++) {
                    stats[0][i] = stream.readInt();
                    stats[1][i] = stream.readInt();
                }
                score = stream.readInt();
                GameState.mode = stream.readInt();
                GameState.timeLimit = stream.readInt();
                GameState.elapsed = stream.readInt();
                GameState.combo = stream.readInt();
                GameState.streak = stream.readInt();
                GameState.moves = stream.readInt();
                paused = stream.readBoolean();
                // Progress 10 and 11 are reported on either side of the copyVector call.
                GameApp.reportProgress(10);
                copyVector(activeSprites, bestHistory);
                GameApp.reportProgress(11);
                // Game over is set only when lives are limited and the count is 0 after clamping.
                if (GameState.lives == 0 && GameState.livesLimited) {
                    GameState.gameOver = true;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * There is no bounds check, so side must be 0 or 1 and idx 0 to 6, or an array index exception
     * is thrown.
     */
    public static int getStat(int side, int idx) {
        return stats[side][idx];
    }

    private static void setStat(int side, int idx, int val) {
        stats[side][idx] = val;
    }

    /**
     * Adds delta to a stat.
     */
    public static void addStat(int side, int idx, int delta) {
        setStat(side, idx, stats[side][idx] + delta);
    }

    /**
     * Raises stats[0][6] to val if val is larger; side and idx are not used.
     */
    public static void updateMaxStat(int side, int idx, int val) {
        // With stats[0][6] at 40, a val of 55 stores 55, while a val of 30 leaves 40.
        if (val > stats[0][6]) {
            setStat(0, 6, val);
        }
    }

    /**
     * Adds stats 0..5 of src into dst and keeps the larger value at index 6.
     */
    public static void mergeStats(int dst, int src) {
        for (int i = 0; i < 6; i++) {
            setStat(dst, i, stats[dst][i] + stats[src][i]);
        }
        // This loop runs exactly once, for i equal to 6.
        for (int i = 6; i < 7; i++) {
            // With dst at 10 and src at 12, dst becomes 12; with src at 8, dst stays 10.
            if (stats[src][6] > stats[dst][6]) {
                setStat(dst, 6, stats[src][6]);
            }
        }
    }

    /**
     * Resets all stats in the row.
     */
    public static void clearStats(int side) {
        for (int i = 0; i < 7; i++) {
            stats[side][i] = 0;
        }
    }

}
