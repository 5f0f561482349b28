package com.dorbeno.j2me.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import unnamed.AtlasLoader;
import unnamed.BaseCanvas;
import unnamed.Button;
import unnamed.ItemListener;
import unnamed.SpriteSheet;

/**
 * Static state shared by the in-game screen; writeState and readState persist most of it as one
 * ordered stream.
 */
public final class GameScreen extends BaseCanvas implements ItemListener {
    public static Match state;
    public static boolean hasStarted = false;
    public static boolean paused = false;
    public static int gameMode = 0;
    private static int pendingCommand = -1;
    public static int[] pairScore = new int[2];
    private static int ballStep = 1;
    private static AtlasLoader dialogBox;
    private static boolean loaded = false;
    private static SpriteSheet clipPlayer;
    private static SpriteSheet background2;
    public static int[][] scoreTable = new int[3][6];
    public static String currentLine = new String();
    public static int level = 1;
    public static int levelEnd = 2;
    public static boolean isAiMode = false;
    private static Button keyState2 = new Button(true);
    private static int lastBall = -1;
    public static byte[] currentReplay;
    public static int extraCount = 0;
    private static byte[] currentSnapshot;
    public static Vector currentRecords = new Vector();
    private static Vector backupFrames = new Vector();

    /**
     * Empties the dialogue line and leaves AI mode, so hasLine reports false until a new line is
     * picked.
     */
    private static void clearLine() {
        currentLine = "";
        isAiMode = false;
    }

    /**
     * True only while a non-empty dialogue line is set; an empty string counts as no line.
     */
    public static boolean hasLine() {
        if (currentLine.length() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Sets currentLine from levelEnd, which selects a set of lines, and seed, which selects one
     * line in that set. Does nothing before the game has started. An unknown levelEnd or seed
     * gives an empty line. Sets 3 and 4 give text only for seed 6, and sets 6 and 7 only for seeds
     * 0 and 1.
     */
    public static void pickMessage(int seed) {
        if (!hasStarted) return;
        String s;
        switch (levelEnd) {
            case 0:
                switch (seed) {
                    case 0:
                        s = "朱连打的好，继续！";
                        break;
                    case 1:
                        s = "我觉得你马上就要出错了！";
                        break;
                    case 2:
                        s = "该死的朱连，你竟然做到了！";
                        break;
                    case 3:
                        s = "哈哈！你就要到头了！";
                        break;
                    case 4:
                        s = "朱连，不要慌，集中精力！";
                        break;
                    case 5:
                        s = "威尼，你一遇到关键时刻就会发蒙！";
                        break;
                    default:
                        s = "";
                        break;
                }
                break;
            case 1:
                switch (seed) {
                    case 0:
                        s = "我可不能输";
                        break;
                    case 1:
                        s = "给我个机会吧！";
                        break;
                    case 2:
                        s = "我要打败你";
                        break;
                    case 3:
                        s = "不走运的威尼";
                        break;
                    case 4:
                        s = "要小心";
                        break;
                    case 5:
                        s = "运气太好了";
                        break;
                    default:
                        s = "";
                        break;
                }
                break;
            case 2:
                switch (seed) {
                    case 0:
                        s = "真象噩梦呀！可能会越来越差呀！";
                        break;
                    case 1:
                        s = "这会是你今天进的最后一球";
                        break;
                    case 2:
                        s = "真不敢相信！";
                        break;
                    case 3:
                        s = "衰人！";
                        break;
                    case 4:
                        s = "游戏结束";
                        break;
                    case 5:
                        s = "不可思议";
                        break;
                    default:
                        s = "";
                        break;
                }
                break;
            case 3:
                switch (seed) {
                    case 0:
                        s = "";
                        break;
                    case 1:
                        s = "";
                        break;
                    case 2:
                        s = "";
                        break;
                    case 3:
                        s = "";
                        break;
                    case 4:
                        s = "";
                        break;
                    case 5:
                        s = "";
                        break;
                    case 6:
                        s = "不要打中";
                        break;
                    default:
                        s = "";
                        break;
                }
                break;
            case 4:
                switch (seed) {
                    case 0:
                        s = "";
                        break;
                    case 1:
                        s = "";
                        break;
                    case 2:
                        s = "";
                        break;
                    case 3:
                        s = "";
                        break;
                    case 4:
                        s = "";
                        break;
                    case 5:
                        s = "";
                        break;
                    case 6:
                        s = "击中它";
                        break;
                    default:
                        s = "";
                        break;
                }
                break;
            case 5:
                switch (seed) {
                    case 0:
                        s = "萨瑞，喜欢吗？";
                        break;
                    case 1:
                        s = "别再和你女朋友炫耀了";
                        break;
                    case 2:
                        s = "可恶！我从没输过！";
                        break;
                    case 3:
                        s = "看看你小子有多厉害！";
                        break;
                    case 4:
                        s = "全都结束了";
                        break;
                    case 5:
                        s = "我说过萨瑞有多倒霉了吗？";
                        break;
                    default:
                        s = "";
                        break;
                }
                break;
            case 6:
                switch (seed) {
                    case 0:
                        s = "你是不是看得有点累了？";
                        break;
                    case 1:
                        s = "你不会再这么走运了";
                        break;
                    default:
                        s = "";
                        break;
                }
                break;
            case 7:
                switch (seed) {
                    case 0:
                        s = "小子，你怎么还在这？";
                        break;
                    case 1:
                        s = "我打赌你不会再这样了";
                        break;
                    default:
                        s = "";
                        break;
                }
                break;
            case 8:
                switch (seed) {
                    case 0:
                        s = "天！我以前从没做过！";
                        break;
                    case 1:
                        s = "哇！你总是这么棒！";
                        break;
                    case 2:
                        s = "这是我第一次的胜利";
                        break;
                    case 3:
                        s = "亲爱的！一定是桌子有问题！";
                        break;
                    case 4:
                        s = "我之前还没打入过９";
                        break;
                    case 5:
                        s = "加油";
                        break;
                    default:
                        s = "";
                        break;
                }
                break;
            case 9:
                switch (seed) {
                    case 0:
                        s = "你很惊讶吧！";
                        break;
                    case 1:
                        s = "赶紧给我去";
                        break;
                    case 2:
                        s = "上帝！我可从来没输过呀！";
                        break;
                    case 3:
                        s = "倒霉的威尼，我不想再给你机会了";
                        break;
                    case 4:
                        s = "我会让这很快又不痛苦";
                        break;
                    case 5:
                        s = "你现在就想和我比试？";
                        break;
                    default:
                        s = "";
                        break;
                }
                break;
            case 10:
                switch (seed) {
                    case 0:
                        s = "拓石打的好";
                        break;
                    case 1:
                        s = "威尼放松";
                        break;
                    case 2:
                        s = "拓石太倒霉了";
                        break;
                    case 3:
                        s = "威尼太倒霉了";
                        break;
                    case 4:
                        s = "拓石好运气";
                        break;
                    case 5:
                        s = "威尼，不要击入这个";
                        break;
                    default:
                        s = "";
                        break;
                }
                break;
            case 11:
                switch (seed) {
                    case 0:
                        s = "非常好";
                        break;
                    case 1:
                        s = "威尼打的好";
                        break;
                    case 2:
                        s = "真见鬼";
                        break;
                    case 3:
                        s = "亲爱的！真是太遗憾了！";
                        break;
                    case 4:
                        s = "这该是双倍";
                        break;
                    case 5:
                        s = "老头，希望你好运";
                        break;
                    default:
                        s = "";
                        break;
                }
                break;
            case 12:
                switch (seed) {
                    case 0:
                        s = "你记住我说的了吗？";
                        break;
                    case 1:
                        s = "我想你该再来一次";
                        break;
                    case 2:
                        s = "这是个旋球";
                        break;
                    case 3:
                        s = "压力让人成长";
                        break;
                    case 4:
                        s = "很高兴和你比赛，威尼";
                        break;
                    case 5:
                        s = "是萨瑞在击球吗？";
                        break;
                    default:
                        s = "";
                        break;
                }
                break;
            case 13:
                switch (seed) {
                    case 0:
                        s = "你觉得怎么样";
                        break;
                    case 1:
                        s = "太简单了";
                        break;
                    case 2:
                        s = "不可能，我以前从没看过";
                        break;
                    case 3:
                        s = "哈！我喜欢！";
                        break;
                    case 4:
                        s = "急转直下";
                        break;
                    case 5:
                        s = "行行好！不要中！";
                        break;
                    default:
                        s = "";
                        break;
                }
                break;
            case 14:
                switch (seed) {
                    case 0:
                        s = "威尼，注意看好好学";
                        break;
                    case 1:
                        s = "我看是我把你教的太好了";
                        break;
                    case 2:
                        s = "最好的家伙偶尔也会出错";
                        break;
                    case 3:
                        s = "威尼，打的太糟了";
                        break;
                    case 4:
                        s = "让我们解决掉吧";
                        break;
                    case 5:
                        s = "你可没有那么多的时间";
                        break;
                    default:
                        s = "";
                        break;
                }
                break;
            default:
                s = "";
                break;
        }
        currentLine = s;
    }

    /**
     * Saves a resumable game. A leading boolean tells readState whether any fields follow. False
     * is written when no game is running or GameMainScreen.gameMode is 4. Every field after it
     * must stay in the same order and type as in readState, or loading will misread the rest of
     * the stream.
     */
    protected final void writeState(DataOutputStream os) {
        showMainMenu();
        try {
            if (isRunning() && GameMainScreen.gameMode != 4) {

                os.writeBoolean(true);

                // Status 6 rolls the match back to the last snapshot, so the saved positions are
                // the ones from before that state.
                if (state.status == 6 && currentSnapshot != null) {
                    state.restore(currentSnapshot);
                }
                // Status 4 rolls back to the replay start and charges one shot. A save taken at
                // that point therefore resumes as though the shot was used. readState clamps a
                // negative count back to 0.
                if (state.status == 4) {
                    state.restore(currentReplay);
                    Match.shotsLeft = Match.shotsLeft - 1;
                }
                os.writeInt(pendingCommand);
                os.writeBoolean(hasStarted);
                os.writeBoolean(paused);
                os.writeInt(Match.matchType);
                os.writeInt(gameMode);
                os.writeInt(ballStep);
                os.writeInt(pairScore[0]);
                os.writeInt(pairScore[1]);
                os.writeInt(Match.activePlayer);
                os.writeInt(Match.tableIndex);

                os.writeBoolean(Match.firstShot);
                os.writeInt(Match.shotsLeft);
                os.writeInt(Match.points);

                os.writeInt(Match.frameCount);
                os.writeInt(Match.ballCount);
                // Balls 0 and 1 are skipped; only states from index 2 to ballCount - 1 are
                // written. readState reads the same range.
                for (int i = 2; i < Match.ballCount; i++) {
                    os.writeInt(Match.ballStates[i]);
                }
                // targetBall is in the stream only for match type 2, so both sides must test
                // matchType the same way.
                if (Match.matchType == 2) {
                    os.writeInt(Match.targetBall);
                }
                // Match types 3 and 4 carry no player, ball or turn data.
                if (!(Match.matchType == 4 || Match.matchType == 3)) {
                    Match.writePlayers(os);
                    Match.writeBalls(os);
                    Match.writeTurn(os);
                }
                // Rows 0 and 1 of scoreTable are interleaved column by column. Row 2 is not saved.
                for (int i2 = 0; i2 < 6; i2++) {
                    os.writeInt(scoreTable[0][i2]);
                    os.writeInt(scoreTable[1][i2]);
                }
                os.writeInt(extraCount);

                os.writeInt(levelEnd);
                os.writeInt(level);

                os.writeInt(Match.timer);

                // The live records are saved as "CurrentReplay". They are then swapped with
                // backupFrames so that the backup frames are saved as "BestBreak". The last copy
                // puts the live records back, so currentRecords is unchanged when this returns.
                GameApp.saveRecord("CurrentReplay", 11);
                // Store the backup frames as "BestBreak", then put the live records back
                Vector cacheRecords = new Vector();
                copyVector(currentRecords, cacheRecords);
                copyVector(backupFrames, currentRecords);
                GameApp.saveRecord("BestBreak", 10);
                copyVector(cacheRecords, currentRecords);
                return;
            }
            os.writeBoolean(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirror of writeState. If the leading flag is false, nothing else is read and the current
     * state is left untouched. A read failure is only printed, which can leave fields partly
     * loaded.
     */
    protected final void readState(DataInputStream is) {
        try {
            boolean con;
            if (con = is.readBoolean()) {
                int commandId = is.readInt();

                hasStarted = is.readBoolean();

                paused = is.readBoolean();
                Match.matchType = is.readInt();
                // The game mode is held here rather than assigned directly. selectLevel applies it
                // only after startRound has set up the round.
                int vgm = is.readInt();
                ballStep = is.readInt();
                pairScore[0] = is.readInt();
                pairScore[1] = is.readInt();
                Match.activePlayer = is.readInt();
                // The table index, match type and players are set before startRound, so the round
                // is built with the saved values.
                Match.setTableIndex(is.readInt());
                startRound(commandId);
                selectLevel(vgm);

                Match.firstShot = is.readBoolean();
                // Never below 0, because writeState can save a count that was already decremented
                // at 0.
                if ((Match.shotsLeft = is.readInt()) < 0) {
                    Match.shotsLeft = 0;
                }
                Match.points = is.readInt();

                Match.frameCount = is.readInt();
                Match.ballCount = is.readInt();
                // Must read exactly the range that writeState wrote, from index 2 to ballCount -
                // 1.
                for (int i = 2; i < Match.ballCount; i++) {
                    Match.ballStates[i] = is.readInt();
                }
                if (Match.matchType == 2) {
                    Match.targetBall = is.readInt();
                }
                if (!(Match.matchType == 4 || Match.matchType == 3)) {
                    state.readBalls(is);
                    Match.readPlayers(is);
                    Match.readTurn(is);
                    // Rebuilds derived match state from the balls, players and turn data just
                    // loaded.
                    state.refresh(0);
                }
                for (int i2 = 0; i2 < 6; i2++) {
                    scoreTable[0][i2] = is.readInt();
                    scoreTable[1][i2] = is.readInt();
                }
                extraCount = is.readInt();

                levelEnd = is.readInt();
                level = is.readInt();
                Match.timer = is.readInt();

                // Order matters because both loads fill currentRecords. Record 10 ("BestBreak") is
                // loaded first and copied into backupFrames. Record 11 ("CurrentReplay") then
                // replaces it as the live record list.
                GameApp.loadRecord(10);
                copyVector(currentRecords, backupFrames);
                GameApp.loadRecord(11);
                // With limited shots, a loaded count of 0 marks the player out of shots at once.
                // Without this, play could continue with no shots left.
                if (Match.shotsLeft == 0 && Match.limitedShots) {
                    Match.outOfShots = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Row is the first index and column is the second. Both must be within the 3-by-6 table, or an
     * array index exception is thrown.
     */
    public static int getStat(int index, int mode) {
        return scoreTable[index][mode];
    }

    private static void setStat(int index, int mode, int value) {
        scoreTable[index][mode] = value;
    }

    public static void incrementStat(int index, int mode, int amount) {
        setStat(index, mode, getStat(index, mode) + 1);
    }

    public static void updateBest(int index, int mode, int value) {
        if (value > getStat(0, mode)) {
            setStat(0, mode, value);
        }
    }

    /**
     * Folds row offset into row index. Columns 0 to 3 are summed. Columns 4 and 5 keep the larger
     * value. For example, row index {2,0,0,0,5,1} merged with row offset {1,3,0,0,4,7} gives
     * {3,3,0,0,5,7}.
     */
    public static void addStatRow(int index, int offset) {
        for (int i = 0; i < 4; i++) {
            setStat(index, i, getStat(index, i) + getStat(offset, i));
        }
        for (int i = 4; i < 6; i++) {
            if (getStat(offset, i) > getStat(index, i)) {
                setStat(index, i, getStat(offset, i));
            }
        }
    }

    /**
     * Sets all six columns of one row to 0; the other rows keep their values.
     */
    public static void resetRow(int index) {
        for (int i = 0; i < 6; i++) {
            scoreTable[index][i] = 0;
        }
    }
}
