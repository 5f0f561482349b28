/*
 * Shared static state and helpers for a pool game screen: fonts, sprites, buttons, score tables,
 * player names and a history of saved shot states. Subclasses use them through this abstract base
 * screen. Shots are stored as byte arrays from engine.saveState() in history, and history can be
 * packed into one length-prefixed byte array and read back. Playback restores each entry in turn
 * with engine state 7, which endTurn and updateScoreLabels treat as replay and skip their
 * bookkeeping for. endTurn folds a finished game into scoreTable, wins and the high-score list,
 * then requests screen 12 through setScreen.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.ui.RecordTable;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public abstract class PoolGame extends com.dorbeno.j2me.lib.ui.screen.BaseScreen {
    /**
     * Engine whose state field, saveState/loadState and playShot drive replay and end-of-game
     * checks; must be set before endTurn, the playback methods, updateScoreLabels or setScreen
     * run.
     */
    public static BallSet engine;
    public static boolean isActive = false;
    public static boolean showingResult = false;
    public static boolean ready = false;
    public static int lastResult = 0;
    public static int count = 0;
    public static boolean loaded = false;
    public static int[] pointsTable = null;

    /**
     * Games won by side 0 and side 1 in the current race; endTurn increments one entry per
     * non-replay game.
     */
    public static int[] wins = new int[2];
    /**
     * Race length that isMatchDecided measures wins against.
     */
    public static int totalGames = 1;
    public static int sizeLimit = 64;
    public static int offsetX = 0;
    public static int offsetY = 0;
    /**
     * Passed to engine.playShot, and compared with 32768 in playNextFrame to pick the playback
     * rate.
     */
    public static int volumeLevel = 32768;
    public static int frameCount = 0;
    protected static int index = 0;
    protected static boolean fresh = true;
    public static com.dorbeno.j2me.lib.render.Font fontSmall;
    public static com.dorbeno.j2me.lib.render.Font fontMedium;
    public static com.dorbeno.j2me.lib.render.Font fontLarge;
    public static com.dorbeno.j2me.lib.render.Font fontTiny;
    public static Image ballImage;
    public static Image tableImage;
    public static Image cueImage;
    static Image shadowImage;
    static Image logoImage;
    protected static int selected = -1;

    public static boolean menuOpen = false;
    public static boolean helpOpen = false;
    protected static com.dorbeno.j2me.lib.render.Sprite[] ballSprites = new com.dorbeno.j2me.lib.render.Sprite[9];
    protected static com.dorbeno.j2me.lib.render.Sprite[] ballFrames = new com.dorbeno.j2me.lib.render.Sprite[9];
    protected static com.dorbeno.j2me.lib.render.Sprite cueSprite;
    protected static com.dorbeno.j2me.lib.render.Sprite tableSprite;
    protected static com.dorbeno.j2me.lib.render.Sprite arrowSprite;
    protected static com.dorbeno.j2me.lib.render.Sprite backgroundSprite;
    protected static com.dorbeno.j2me.lib.render.Sprite[] buttonSprites = new com.dorbeno.j2me.lib.render.Sprite[2];
    protected static com.dorbeno.j2me.lib.render.Sprite[] panelSprites;
    public static RecordTable recordStore;
    public static RecordTable settingsStore;
    public static RecordTable saveStore = null;

    static {
        int[] ballColors = {16250871, 15455531, 2974448, 15550794, 7483054, 16153347, 2201105, 8796981, 2763306};
        String[] modeKeys = {"", "practice", "time", "trick", "talent", "venue"};
        (new String[1][])[0] = new String[]{"8BallUK", "8BallUS", "9Ball", "Straight", "Killer", "Bonus"};
    }

    public static final String[] ballColorNames = {"white", "yellow", "blue",
            "red", "purple", "orange", "green", "wine", "black"};

    public static final int[] pocketPoints = {1, 845, 1, 1021, 1021, 3, 1, 721, 1};

    public static final int[] ballTypes = {1, 1, 1, 1, 1, 1, 1, 1, 1};

    public static final int[] ballValues = {3, 5, 1, 5, 1, 1, 4, 5, 1};

    /**
     * Row 0 holds per-session counters, and column 5 holds the best break. accumulateTotals adds
     * row 0 into row 1, and column 5 of row 1 keeps only the larger value.
     */
    public static int[][] scoreTable = new int[3][6];
    public static int[][] statTable = new int[2][3];

    public static String text = new String();

    public static int gameMode = 1;
    public static int playerCount = 2;
    public static boolean playerBreaks = false;
    protected static int[] pocketed = new int[4];
    public static com.dorbeno.j2me.lib.ui.screen.Menu menuScreen = null;
    public static com.dorbeno.j2me.lib.ui.screen.Menu helpScreen = new com.dorbeno.j2me.lib.ui.screen.Menu();
    public static com.dorbeno.j2me.lib.ui.widget.Button hintButton = new com.dorbeno.j2me.lib.ui.widget.Button(false);
    public static com.dorbeno.j2me.lib.ui.widget.Button okButton = new com.dorbeno.j2me.lib.ui.widget.Button(true);
    public static com.dorbeno.j2me.lib.ui.widget.Button cancelButton = new com.dorbeno.j2me.lib.ui.widget.Button(true);
    public static com.dorbeno.j2me.lib.ui.widget.Button nextButton = new com.dorbeno.j2me.lib.ui.widget.Button(true);
    public static com.dorbeno.j2me.lib.ui.widget.Button backButton = new com.dorbeno.j2me.lib.ui.widget.Button(true);
    public static com.dorbeno.j2me.lib.ui.widget.Button resumeButton = new com.dorbeno.j2me.lib.ui.widget.Button(true);
    public static com.dorbeno.j2me.lib.ui.widget.Button quitButton = new com.dorbeno.j2me.lib.ui.widget.Button(true);
    public static com.dorbeno.j2me.lib.ui.screen.Menu gameScreen = new com.dorbeno.j2me.lib.ui.screen.Menu();
    public static com.dorbeno.j2me.lib.ui.widget.Button playButton = new com.dorbeno.j2me.lib.ui.widget.Button(false);
    public static com.dorbeno.j2me.lib.ui.widget.Button helpButton = new com.dorbeno.j2me.lib.ui.widget.Button(true);
    public static com.dorbeno.j2me.lib.ui.widget.Button soundButton = new com.dorbeno.j2me.lib.ui.widget.Button(true);
    public static boolean turnEnded = false;
    public static boolean shotTaken = false;
    public static com.dorbeno.j2me.lib.ui.screen.TouchArea touchHandler;

    public static com.dorbeno.j2me.lib.ui.screen.Menu optionScreen = new com.dorbeno.j2me.lib.ui.screen.Menu();
    public static com.dorbeno.j2me.lib.ui.widget.Button tipButton = new com.dorbeno.j2me.lib.ui.widget.Button(false);
    public static com.dorbeno.j2me.lib.ui.widget.Button scoreButton = new com.dorbeno.j2me.lib.ui.widget.Button(true);
    public static com.dorbeno.j2me.lib.ui.widget.Button rulesButton = new com.dorbeno.j2me.lib.ui.widget.Button(true);
    public static com.dorbeno.j2me.lib.ui.widget.Button exitButton = new com.dorbeno.j2me.lib.ui.widget.Button(true);

    public static int scrollX = 0;
    public static int scrollY = 0;
    public static boolean canDrag = true;

    public static int turnIndex = 1;
    public static int shotCount = 0;
    public static int foulCount = 0;
    public static int lastPocket = -1;
    public static int lastBall = -1;
    public static int shotType;
    public static int replayIndex;
    public static com.dorbeno.j2me.lib.render.VectorUtil renderer;

    protected static int[] ballXs = new int[3];

    protected static int[] ballYs = new int[3];
    public static int[] ballPositions = new int[3];
    protected static int[] ballZs = new int[3];
    protected static int[] ballSpeeds = new int[3];

    protected static int[][] cushionPoints = new int[4][3];

    protected static int[][] pocketPositions = new int[5][3];

    protected static final short[] ballsOrder = {0, 1, 2, 0, 2, 3, 2, 4, 3};

    protected static final short[] rackOrder = {3, 0, 1,
            2};
    protected static final short[] cueOrder = {2, 4, 3};

    protected static int[][] rackPoints = new int[7][3];
    protected static final short[] bankOrder = {0, 1, 5, 0, 6, 1};

    protected static final short[] kickOrder = {6, 0, 1, 5};
    /**
     * Parsed into the fixed-point form used by the Trig library; powerSteps below is built from
     * these two bounds.
     */
    private static int minPower = com.dorbeno.j2me.lib.sys.Trig.parse("0.3");
    private static int maxPower = com.dorbeno.j2me.lib.sys.Trig.parse("0.9");
    // Steps at about 0.7 and 0.98 of the span between minPower and maxPower (16.16 fixed point).
    protected static final int[] powerSteps = {
            minPower,
            minPower + (((maxPower - minPower ^ 0xb333) & 0x8000000) != 0
                    ? -(int) (-(maxPower - minPower) * 45875L >> 16)
                    : (int) ((maxPower - minPower) * 45875L >> 16)),
            minPower + (((maxPower - minPower ^ 0xfbbb) & 0x8000000) != 0
                    ? -(int) (-(maxPower - minPower) * 64443L >> 16)
                    : (int) ((maxPower - minPower) * 64443L >> 16)),
            maxPower
    };


    /**
     * Used as the replay snapshot instead of the live engine state when gameType is 3.
     */
    public static byte[] savedState;
    /**
     * Highest break seen through recordScore; endTurn compares it with the high-score table.
     */
    public static int bestScore = 0;
    public static byte[] lastShot;
    public static byte[] snapshot;
    /**
     * Saved engine states, one byte array per shot, in play order; bestHistory holds a copy taken
     * when bestScore last rose.
     */
    public static Vector history = new Vector();
    public static Vector bestHistory = new Vector();


    public static String[] playerNames = new String[8];
    public static String scoreText = "";
    /**
     * Pixel widths of playerNames, measured with MenuSystem.font whenever the names change.
     */
    private static int[] nameWidths = new int[8];
    protected static String[] scoreLabels = new String[8];

    /**
     * Screen requested through setScreen; screenLayer 2 marks that a request is pending.
     */
    public static int screenId = -1;
    public static int screenLayer = 1;

    public static int timeLeft = 0;
    public static int timeElapsed = 0;

    /**
     * Maps ball indices 0 to 8 to string-table entries 130 to 138, so index 3 gives
     * Strings.get(133); any other index gives an empty string.
     */
    public static final String ballColorName(int index) {
        switch (index) {
            default:
                return "";
            case 0:
                return "" + com.dorbeno.j2me.lib.text.Strings.get(130) + "";
            case 1:
                return "" + com.dorbeno.j2me.lib.text.Strings.get(131) + "";
            case 2:
                return "" + com.dorbeno.j2me.lib.text.Strings.get(132) + "";
            case 3:
                return "" + com.dorbeno.j2me.lib.text.Strings.get(133) + "";
            case 4:
                return "" + com.dorbeno.j2me.lib.text.Strings.get(134) + "";
            case 5:
                return "" + com.dorbeno.j2me.lib.text.Strings.get(135) + "";
            case 6:
                return "" + com.dorbeno.j2me.lib.text.Strings.get(136) + "";
            case 7:
                return "" + com.dorbeno.j2me.lib.text.Strings.get(137) + "";
            case 8:
                return "" + com.dorbeno.j2me.lib.text.Strings.get(138) + "";
        }
    }

    /**
     * Only mode picks the result: modes 0 to 5 map to string entries 21 to 26, and any other mode
     * gives an empty string.
     */
    public static String modeName(int group, int mode) {
        switch (mode) {
            default:
                return "";
            case 0:
                return "" + com.dorbeno.j2me.lib.text.Strings.get(21) + "";
            case 1:
                return "" + com.dorbeno.j2me.lib.text.Strings.get(22) + "";
            case 2:
                return "" + com.dorbeno.j2me.lib.text.Strings.get(23) + "";
            case 3:
                return "" + com.dorbeno.j2me.lib.text.Strings.get(24) + "";
            case 4:
                return "" + com.dorbeno.j2me.lib.text.Strings.get(25) + "";
            case 5:
                return "" + com.dorbeno.j2me.lib.text.Strings.get(26) + "";
        }
    }

    public static int lookupFlag(int index) {
        return com.dorbeno.j2me.lib.render.LookupTable.flag(index);
    }

    public static int lookupValue(int index) {
        return com.dorbeno.j2me.lib.render.LookupTable.value(index);
    }

    /**
     * True until BallSet.gameOver is set, which endTurn and the career branch of showNextScreen
     * both do.
     */
    public static boolean canAct() {
        if (BallSet.gameOver)
            return false;
        else
            return true;
    }

    /**
     * Ends a game with the given winner, where 0 counts as a win for side 0. In mode 3 it returns
     * before changing anything. Stats and wins are skipped while the engine is in replay state 7.
     * The result screen is requested last, after all tables are updated.
     */
    public static void endTurn(int type) {
        if (MainMenuScreen.gameMode == 3) return;
        BallSet.gameOver = true;
        BallSet.winner = type;
        playerBreaks = type == 0;
        if (engine.state != 7) {
            // Break records count only with no handicap; a bestScore of 100 or more also
            // increments cell (0,2).
            if (BallSet.handicap == 0) {
                updateBest(0, 5, BallSet.breakScore);
                recordScore(BallSet.breakScore);
                if (bestScore >= 100) addCell(0, 2, 1);
            }
            accumulateTotals(1, 0);
            addCell(1, 3, 1);
            if (type == 0) {
                wins[0]++;
                addCell(1, 4, 1);
            } else {
                wins[1]++;
            }
        }
        // Results.record runs only when the result screen is showing and the race is over.
        if (showingResult && isMatchDecided()) Results.record(type);
        // A high-score entry is offered only outside replay, for opponentType 1 and gameType 0. It
        // is offered only when the best break beats the lowest stored score in table 3 and is at
        // least 2.
        if (engine.state != 7 && BallSet.opponentType == 1 && BallSet.gameType == 0) {
            int stored = GameApp.highScores.insertIndex(3);
            int needed = GameApp.highScores.lowestScore(3);
            if (bestScore > needed && bestScore >= 2) {
                Vector saved = new Vector();
                // history is parked in saved and replaced by bestHistory during the name prompt,
                // then put back. The prompt thus sees the shots of the best break, while the live
                // replay list is left as it was.
                copyVector(history, saved);
                copyVector(bestHistory, history);
                int status;
                // Any prompt status other than 1 stores the score and the second player name at
                // the index reported by insertIndex.
                if ((status = GameApp.promptEntry("BREAK", stored + 5)) != 1) {
                    GameApp.highScores.setScore(3, stored, bestScore);
                    GameApp.highScores.setName(3, stored, playerNames[1]);
                }
                copyVector(saved, history);
            }
        }
        setScreen(12);
        return;
    }

    /**
     * Picks where to go after a game, and only acts while GameApp.state is 2. Mode 3 goes back
     * into the career menus, and showingResult leads to race setup. Modes 0 and 4 store the game
     * in storeSlot first.
     */
    private static void showNextScreen() {
        if (GameApp.state != 2) return;
        if (MainMenuScreen.gameMode == 3) {
            BallSet.gameOver = true;
            GameApp.setState(1);
            ((com.dorbeno.j2me.lib.ui.screen.MenuSystem) MainMenuScreen.instance).reset(false);
            ((com.dorbeno.j2me.lib.ui.screen.MenuSystem) MainMenuScreen.instance).open(MainMenuScreen.careerMenu, false);
            // A new game continues to the slot menu, and otherwise to the replay menu; both open
            // on top of careerMenu.
            if (MainMenuScreen.startingNewGame) {
                ((com.dorbeno.j2me.lib.ui.screen.MenuSystem) MainMenuScreen.instance).open(MainMenuScreen.slotMenu, false);
            } else {
                ((com.dorbeno.j2me.lib.ui.screen.MenuSystem) MainMenuScreen.instance).open(MainMenuScreen.replayMenu, false);
            }
            MainMenuScreen.instance.select(com.dorbeno.j2me.lib.ui.screen.MenuSystem.activeMenu);
            return;
        }
        // A win in mode 0 moves cup progress to the next ladder rung; on the last rung next stays
        // -1 and nothing changes.
        if (MainMenuScreen.gameMode == 0 && BallSet.winner == 0) {
            int current = BallTables.rankOf(BallSet.opponent);
            int next = -1;
            if (current < BallTables.ladder.length - 1) next = current + 1;
            if (next != -1)
                MainMenuScreen.updateCupProgress(0, next);
        }
        if (showingResult) {
            GameApp.show(MainMenuScreen.raceSetupScreen);
            return;
        }
        if (MainMenuScreen.gameMode == 0) {
            GameApp.store(MainMenuScreen.storeSlot);
            // In mode 0, gameType 0 goes to the main menu against opponentType 0 and to the career
            // screen otherwise. Types 2 and 3 go to the save menu, and any other type exits to the
            // menu.
            switch (BallSet.gameType) {
                default:
                    GameApp.exitToMenu();
                    break;
                case 0:
                    if (BallSet.opponentType == 0)
                        GameApp.show(MainMenuScreen.mainMenu);
                    else
                        GameApp.show(MainMenuScreen.careerScreen);
                    break;
                case 2:
                case 3:
                    GameApp.show(MainMenuScreen.saveMenu);
                    break;
            }
        } else if (MainMenuScreen.gameMode == 4) {
            GameApp.store(MainMenuScreen.storeSlot);
            GameApp.show(MainMenuScreen.saveMenu);
        } else {
            GameApp.exitToMenu();
        }
    }

    private static void setCell(int row, int col, int value) {
        scoreTable[row][col] = value;
    }

    /**
     * Increments the cell by one; every caller here passes 1 as amount.
     */
    public static void addCell(int row, int col, int amount) {
        setCell(row, col, scoreTable[row][col] + 1);
    }

    /**
     * Keeps the running best in scoreTable[0][5], which changes only when value is strictly
     * larger.
     */
    public static void updateBest(int row, int col, int value) {
        if (value > scoreTable[0][5]) {
            setCell(0, 5, value);
        }
    }

    /**
     * Adds session columns 0 to 4 into the totals row and raises the totals best to the session
     * best. Example: a session best of 40 against a total best of 30 sets cell (1,5) to 40, while
     * 25 would leave 30.
     */
    public static void accumulateTotals(int side, int unused) {
        for (int index = 0; index < 5; index++) setCell(1, index, scoreTable[1][index] + scoreTable[0][index]);
        for (int index = 5; index < 6; index++)
            if (scoreTable[0][5] > scoreTable[1][5]) {
                setCell(1, 5, scoreTable[0][5]);
            }
    }

    public static void clearRow(int row) {
        for (int col = 0; col < 6; col++) scoreTable[row][col] = 0;
    }

    /**
     * Replaces target's contents with source's elements in order. The element objects are shared,
     * not duplicated. If either vector is null, nothing changes.
     */
    public static void copyVector(Vector source, Vector target) {
        int i;
        if (source == null || target == null) return;
        target.removeAllElements();
        for (i = 0; i < source.size(); i++) {
            target.addElement(source.elementAt(i));
        }
    }

    /**
     * On a strictly higher break, the current history becomes the best-break replay.
     */
    public static void recordScore(int score) {
        if (score > bestScore) {
            bestScore = score;
            copyVector(history, bestHistory);
        }
    }

    /**
     * The first shot of a sequence, when replayFrame is 0, clears the history before its state is
     * appended; lastShot keeps the newest entry.
     */
    public static void saveShot() {
        if (BallSet.replayFrame == 0) history.removeAllElements();
        lastShot = engine.saveState();
        history.addElement(lastShot);
    }

    /**
     * The format is a count byte, then for each entry a length byte followed by its bytes.
     * Example: entries of 3 and 5 bytes give 1 + (1+3) + (1+5) = 11 bytes. Count and lengths each
     * take one byte, so only values up to 255 round-trip.
     */
    public static byte[] serializeHistory() {
        int total = 0;
        for (int k = 0; k < history.size(); k++) {
            total += ((byte[]) history.elementAt(k)).length + 1;
        }
        total++;
        byte[] data;
        (data = new byte[total])[0] = (byte) history.size();
        int pos = 1;
        for (int index = 0; index < history.size(); index++) {
            byte[] entry = (byte[]) history.elementAt(index);
            data[pos] = (byte) entry.length;
            pos++;
            System.arraycopy(entry, 0, data, pos, entry.length);
            pos += entry.length;
        }
        return data;
    }

    /**
     * Reads the serializeHistory format, masking each byte with 255 so lengths read as 0 to 255. A
     * read failure ends the loop quietly and keeps the entries read so far.
     */
    public static void loadHistory(DataInputStream stream) {
        history.removeAllElements();
        try {
            int count = stream.readByte() & 255;
            for (int index = 0; index < count; index++) {
                int length;
                byte[] entry = new byte[length = stream.readByte() & 255];
                stream.readFully(entry, 0, length);
                history.addElement(entry);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Device.reset runs first; the current state is then kept in snapshot so restoreSnapshot can
     * return to it after the replay. Playback starts at the first history entry.
     */
    public static void startPlayback() {
        com.dorbeno.j2me.lib.device.Device.reset(1, 0);
        if (BallSet.gameType == 3) snapshot = savedState;
        else snapshot = engine.saveState();
        BallSet.replayFrame = 0;
        playNextFrame();
    }

    /**
     * Same as startPlayback, but playback starts at the last history entry, so only the final shot
     * is replayed.
     */
    public static void startPlaybackFromEnd() {
        com.dorbeno.j2me.lib.device.Device.reset(1, 0);
        if (BallSet.gameType == 3) snapshot = savedState;
        else snapshot = engine.saveState();
        BallSet.replayFrame = history.size() - 1;
        playNextFrame();
    }

    /**
     * Loads the history entry at replayFrame, puts the engine in replay state 7 and plays it. It
     * then advances replayFrame and returns false once every entry has been played. A volumeLevel
     * above 32768 gives playbackRate 8, and the default 32768 gives 9.
     */
    public static boolean playNextFrame() {
        if (BallSet.replayFrame < history.size()) {
            engine.loadState((byte[]) history.elementAt(BallSet.replayFrame));
            engine.setState(7);
            BallSet.playbackRate = volumeLevel > 32768 ? 8 : 9;
            if (BallSet.replayFrame == 0 && MainMenuScreen.gameMode == 3) BallSet.breakScore = 0;
            engine.playShot(ballPositions, volumeLevel, offsetX, offsetY);
            BallSet.replayFrame++;
            return true;
        } else return false;
    }

    /**
     * After a replay, a finished game asks for the result screen and a running one sets engine
     * state 6. The state is changed before the snapshot is loaded, and mode 3 then moves on to the
     * next menu.
     */
    public static void restoreSnapshot() {
        if (snapshot != null) {
            if (BallSet.gameOver) {
                setScreen(12);
            } else {
                engine.setState(6);
            }
            engine.loadState(snapshot);
        }
        if (MainMenuScreen.gameMode == 3) showNextScreen();
    }

    public static void resetState() {
        BallSet.breakScore = 0;
        resetGame(0);
    }

    /**
     * Starts replay again from the first history entry with selection cleared; slot does not
     * affect the result.
     */
    public static void resetGame(int slot) {
        turnEnded = false;
        selected = -1;
        BallSet.replayFrame = 0;
        playNextFrame();
    }

    /**
     * For gameType 0 the race is over once a side reaches a majority or all games are played.
     * Example: with totalGames 5, half is 3, so wins of 3 and 1 decide it, and so do 2 and 3.
     * Other game types are decided after each game.
     */
    protected static boolean isMatchDecided() {
        if (BallSet.gameType == 0) {
            int half = totalGames / 2 + 1;
            if (wins[0] >= half || wins[1] >= half) return true;
            else if (wins[0] + wins[1] == totalGames) return true;
            else return false;
        } else return true;
    }

    /**
     * Refreshes playerNames and their cached widths. Modes 4 and 5 use the first default name for
     * both sides. opponentType 0 gives generic labels from string entries 122 to 129 for up to
     * eight players. Otherwise the names come from the character tables.
     */
    public static void updateNames() {
        if (MainMenuScreen.gameMode == 4 || MainMenuScreen.gameMode == 5) {
            playerNames[0] = playerNames[1] = BallTables.defaultNames[0];
            nameWidths[0] = nameWidths[1] = com.dorbeno.j2me.lib.ui.screen.MenuSystem.font.stringWidth(playerNames[0]);
        } else if (BallSet.opponentType == 0) {
            for (int i = 0; i < BallSet.playerCount; i++) {
                String[] names = playerNames;
                int nameIndex = i;
                int copyIndex = i;
                String label;
                switch (i) {
                    default:
                        label = "";
                        break;
                    case 0:
                        label = "" + com.dorbeno.j2me.lib.text.Strings.get(122) + "";
                        break;
                    case 1:
                        label = "" + com.dorbeno.j2me.lib.text.Strings.get(123) + "";
                        break;
                    case 2:
                        label = "" + com.dorbeno.j2me.lib.text.Strings.get(124) + "";
                        break;
                    case 3:
                        label = "" + com.dorbeno.j2me.lib.text.Strings.get(125) + "";
                        break;
                    case 4:
                        label = "" + com.dorbeno.j2me.lib.text.Strings.get(126) + "";
                        break;
                    case 5:
                        label = "" + com.dorbeno.j2me.lib.text.Strings.get(127) + "";
                        break;
                    case 6:
                        label = "" + com.dorbeno.j2me.lib.text.Strings.get(128) + "";
                        break;
                    case 7:
                        label = "" + com.dorbeno.j2me.lib.text.Strings.get(129) + "";
                        break;
                }
                names[nameIndex] = label;
                nameWidths[i] = com.dorbeno.j2me.lib.ui.screen.MenuSystem.font.stringWidth(playerNames[i]);
            }
        } else {
            playerNames[0] = BallTables.names[BallSet.playerCharacter];
            if (MainMenuScreen.gameMode == 3)
                playerNames[1] = "" + com.dorbeno.j2me.lib.text.Strings.get(204) + "";
            else if (BallSet.gameType == 1) playerNames[1] = "PRACTICE";
            else playerNames[1] = BallTables.names[BallSet.opponent];
            nameWidths[0] = com.dorbeno.j2me.lib.ui.screen.MenuSystem.font.stringWidth(playerNames[0]);
            nameWidths[1] = com.dorbeno.j2me.lib.ui.screen.MenuSystem.font.stringWidth(playerNames[1]);
        }
    }

    public static void setCpuNames() {
        playerNames[0] = "" + com.dorbeno.j2me.lib.text.Strings.get(204) + "";
        nameWidths[0] = com.dorbeno.j2me.lib.ui.screen.MenuSystem.font.stringWidth(playerNames[0]);
    }

    /**
     * Builds the score labels and scoreText, and does nothing during replay. Unless lastResult is
     * 3, 4 or 5, mode 0 shows dashes, and mode 1 shows a dash for the second player.
     */
    public static void updateScoreLabels() {
        if (engine.state == 7) return;
        if (BallSet.gameType == 3) {
            scoreLabels[0] = "" + BallSet.points;
            scoreLabels[1] = "" + BallSet.points;
            scoreText = "" + BallSet.points;
        } else {
            for (int i = 0; i < BallSet.playerCount; i++) {
                scoreLabels[i] = "" + BallSet.scores[i];
                System.out.println("Here - " + i + " - " + BallSet.scores[i]);
            }
            if (MainMenuScreen.gameMode == 0) {
                if (lastResult != 3 && lastResult != 5 && lastResult != 4) {
                    scoreLabels[0] = "-";
                    scoreLabels[1] = "-";
                }
            } else if (lastResult != 3 && lastResult != 5 && lastResult != 4) {
                scoreLabels[0] = "" + BallSet.scores[0];
                System.out.println("Here 3");
                if (MainMenuScreen.gameMode == 1) scoreLabels[1] = "-";
                else scoreLabels[1] = "" + BallSet.scores[1];
            }
        }
        // gameType 0 shows the match score for results 5 and 3 and a dash for result 4. Otherwise
        // it shows the race, so 2 wins to 1 in a race of 5 reads "2 (5) 1".
        if (BallSet.gameType == 0) {
            if (lastResult == 5 || lastResult == 3) {
                scoreText = "" + BallSet.matchScore;
            } else {
                if (lastResult == 4) {
                    scoreText = "-";
                } else {
                    scoreText = "" + wins[0] + " (" + totalGames + ") " + wins[1];
                }
            }
        } else if (BallSet.gameType == 6 || BallSet.gameType == 3) {
            scoreText = "" + BallSet.points;
        } else scoreText = "";
    }

    /**
     * Records a screen request once. It is ignored if the same id is already pending, or, when
     * nothing is pending, if engine.state already equals it. Otherwise it stores the id and marks
     * it pending with layer 2.
     */
    public static void setScreen(int screen) {
        if (screenLayer == 2 && screenId == screen) return;
        if (screenLayer != 2 && engine.state == screen) return;
        screenId = screen;
        screenLayer = 2;
    }

    protected static void resetDisplay() {
        com.dorbeno.j2me.lib.device.Device.reset(1, 0);
    }
}
