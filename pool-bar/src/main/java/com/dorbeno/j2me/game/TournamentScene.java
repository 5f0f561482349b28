/*
 * Runs a multi-round knockout: static state holds the stage, the current round, the money totals
 * and the per-round bonus rates, and the scene turns that state into a text dialog and moves the
 * player between rounds. reset sets up a new tournament, startRound launches the announced round,
 * and setRoundResult records a round's outcome and reward, which onEnter then shows. onEnter picks
 * its text from whether a round has been played, while handleKeyInput steps through phase 0 (intro
 * or round result), phase 1 (next-round briefing) and phase 2 (final or defeat message). The five
 * static tables are indexed by stage and round, and save and load keep the state in one fixed
 * field order.
 */
package com.dorbeno.j2me.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

import unnamed.AtlasLoader;
import unnamed.Banner;
import unnamed.Component;
import unnamed.Game;
import unnamed.ScrollPanel;
import unnamed.SceneCanvas;
import unnamed.Sound;
import unnamed.SpriteItem;
import unnamed.SpriteSheet;
import unnamed.TextRenderer;
import unnamed.Label;

final class TournamentScene extends Game {
    /**
     * Current round, used as the column into prizeTable, targetScores and opponentIds; reset sets
     * it to -1, so the first confirm in handleKeyInput raises it to 0.
     */
    public static int round        = 0;
    private static int totalMoney  = 0;
    /**
     * Money held before the latest reward; in career stages below 7, reset seeds it from
     * Difficulty.getMoney.
     */
    private static int previousMoney = 0;
    /**
     * Snapshot of totalMoney taken by startRound; a retry after a lost round in stage 7 or later
     * restores it, undoing that round's reward.
     */
    private static int savedMoney  = 0;
    private static int reward      = 0;
    /**
     * Row index into all five tables, which have 11 rows, so 0 to 10; stages below 7 and stages
     * from 7 up follow different paths throughout.
     */
    private static int stage       = 0;
    /**
     * High-score category for getHighScoreText; -1, which career mode uses, turns high-score entry
     * off.
     */
    private static int scoreCategory = -1;
    /**
     * 0 means the round was won and any other value means it was lost; onEnter and the retry paths
     * test for 0 and 1.
     */
    private static int roundOutcome = 0;
    /**
     * Set by setRoundResult and cleared when the next round is announced; onEnter shows the intro
     * instead of a result while it is false.
     */
    private static boolean roundStarted = false;
    private static int bonusPerSecond = 0;
    private static int bonusPerGoal = 0;
    private static int bonusPerKill = 0;
    public static boolean inProgress = false;
    /**
     * Holds what updateBestValue returned, and decides whether the unlock line for the next stage
     * is added.
     */
    public static boolean bonusUnlocked = false;
    /**
     * Prize for winning, indexed [stage][round].
     */
    private static int[][] prizeTable;
    /**
     * Combo bonus per point is (round + 1) times this; for stage 3 in round index 1 that is 2 * 40
     * = 80.
     */
    private static int[] stageMultipliers;
    /**
     * Per stage and round, either the round limit or, for stage mode 3, the target points handed
     * to GameState.
     */
    private static int[][] targetScores;
    /**
     * Game mode per stage, copied into GameScreen.gameMode by startRound and named in the intro
     * text.
     */
    private static int[] stageModes;
    /**
     * Indexes into TournamentScreen.teamNames; in career mode the row length is the round count, 3
     * for stages 0 to 6 and 6 for stages 7 to 10.
     */
    private static int[][] opponentIds;
    private static unnamed.SpriteItem banner;
    private static Label headline;
    public static ScrollPanel panel;
    private static Banner dialog;
    private static TextRenderer font;
    /**
     * Gates paint so nothing is drawn between onLeave and the next onEnter.
     */
    private static boolean visible = false;
    /**
     * 0 while an intro or round result is shown, 1 while the next round's briefing waits for
     * confirm, 2 while a final or defeat message is shown.
     */
    private static int phase = 0;
    private static int topMargin;
    private static int contentY;
    private static int titleHeight;
    private static int headerHeight;
    /**
     * Highest GameScreen.extraCount seen since the last round briefing; it multiplies bonusPerGoal
     * in the matchType 0 reward.
     */
    private static int maxCombo = 0;
    static {
        prizeTable = new int[][] { { 100, 150, 200 },
                { 250, 300, 350, 400 }, { 500, 550, 600 },
                { 1000, 2000, 5000 }, { 2000, 3000, 10000 }, { 3000, 4000, 15000 },
                { 4000, 5000, 20000 },
                { 5000, 10000, 20000, 40000, 80000, 200000 },
                { 5000, 10000, 20000, 40000, 80000, 200000 },
                { 5000, 10000, 20000, 40000, 80000, 200000 },
                { 5000, 10000, 20000, 40000, 80000, 200000 } };
        stageMultipliers = new int[] { 10, 20, 30, 40, 50, 75, 100, 500, 500,
                500, 500 };
        targetScores = new int[][] { { 1, 1, 3 }, { 1, 1, 3 }, { 1, 1, 3 },
                { 10, 15, 30 }, { 1, 1, 3 }, { 1, 1, 3 }, { 1, 3, 5 },
                { 1, 1, 1, 3, 5, 7 }, { 1, 1, 1, 3, 5, 7 },
                { 1, 1, 1, 3, 5, 7 }, { 15, 15, 15, 25, 35, 50 } };
        stageModes = new int[] { 2, 1, 2, 3, 1, 0, 2, 2, 1, 0, 3 };
        opponentIds = new int[][] { { 8, 9, 17 },
                { 9, 7, 18 }, { 7, 19, 5 }, { 5, 19, 6 }, { 18, 6, 11 },
                { 17, 11, 10 }, { 19, 11, 4 },
                { 14, 16, 15, 2, 13, 12 }, { 2, 13, 14, 16, 12, 15 },
                { 3, 13, 2, 12, 14, 16 }, { 16, 2, 13, 3, 12, 15 } };
    }

    public TournamentScene() {
        super(2);
        font = SceneCanvas.titleFont;
        banner = new unnamed.SpriteItem(GameMainScreen.menuBarImage, 3);
        headline = new Label(font, "噢，不！连续击杆");
        panel = new ScrollPanel();
        // Header band is one title-font line plus 4 pixels of padding.
        headerHeight = font.getLineHeight() + 4;
        titleHeight = GameMainScreen.menuBarImage.getHeight2(0);
        topMargin = 2;
        // Content begins below the 2-pixel top margin, the header band and a 2-pixel gap.
        contentY = 2 + headerHeight + 2;
        // the casts reach the base component's bounds, which the panel's own field hides
        ((Component) panel).bounds.height = (short) (GameMainScreen.barY - contentY);
        dialog = panel.content;
        ((Component) dialog).bounds.height = ((Component) panel).bounds.height;
        dialog.lineCount = 3;
        panel.layout();
        // Both positions are the top of a band plus half its height, that is, the band's midpoint.
        addComponent(headline, topMargin + titleHeight / 2);
        addComponent(panel, contentY + ((Component) dialog).bounds.height / 2);
        layout();
    }

    /**
     * Builds the dialog for the current state, sets the headline and music, then animates the
     * banner, headline and dialog in.
     */
    public void onEnter() {
        // Career stages below 7 skip the round dialogs and go straight to phase 2 with a stage
        // result; LevelScreen.pendingPrompt being true marks the stage as won.
        if (GameMainScreen.gameMode == 1 && stage < 7) {
            phase = 2;
            inProgress = false;
            dialog.clear();
            if (LevelScreen.pendingPrompt) {
                String s = new StringBuffer().append(GameMainScreen.getAchievementName(stage)).append("||").toString();
                s = new StringBuffer().append(s).append("赢得|").append(totalMoney).toString();
                s = new StringBuffer().append(s).append(getHighScoreText()).toString();
                if (stage == 6 && bonusUnlocked)
                    s = new StringBuffer().append(s).append("||开启|大师巡回赛").toString();
                else if (stage < 6 && bonusUnlocked)
                    s = new StringBuffer().append(s).append("||开启|").append(GameMainScreen.getAchievementName(stage + 1)).append("!").toString();
                // Stage 6 ends the first career track, so its save slot is deleted; lower stages
                // save progress.
                if (stage == 6)
                    GameApp.deleteSlot(GameMainScreen.subMode);
                else if (stage < 6)
                    GameApp.saveSlot(GameMainScreen.subMode);
                GameMainScreen.instance.flags = 2;
                dialog.addLine(font, s);
            } else {
                GameApp.deleteSlot(GameMainScreen.subMode);
                dialog.addLine(SceneCanvas.hintFont, "游戏结束|");
                dialog.addLine(font, "||本级别失利！|||重试一次？");
                // Marks a loss, so the phase 2 confirm takes the retry branch and the 0x400 input
                // can abandon the run.
                roundOutcome = 1;
                GameMainScreen.instance.flags = 4;
            }
            dialog.layout();
            layout();
        } else {
            phase = 0;
            // A round of -1 straight after reset, or a round not yet played, gets the tournament
            // intro instead of a result.
            if (round == -1 || !roundStarted) {
                dialog.clear();
                String s = "";
                if (GameMainScreen.gameMode == 1) {
                    s = new StringBuffer().append(GameMainScreen.getAchievementName(stage)).append("|").toString();
                    s = new StringBuffer().append(s).append(getRoundCount()).append("回合淘汰赛").toString();
                    int gameType = stageModes[stage];
                    s = new StringBuffer().append(s).append("||游戏：").append(GameScreen.getOptionName(0, gameType)).toString();
                    s = new StringBuffer().append(s).append("||胜者和最长连击获得奖金").toString();
                }
                if (GameMainScreen.gameMode == 2) {
                    if (GameState.matchType == 2)
                        s = new StringBuffer().append("欢迎进入时间挑战淘汰赛||总共有 ").append(getRoundCount()).append(" 回合。||击入球和剩余时间都可以获得奖金。||").toString();
                    if (GameState.matchType == 3)
                        s = new StringBuffer().append("欢迎进入花式淘汰赛||总共有").append(getRoundCount()).append("回合。||最少击杆数可以获得奖金。||").toString();
                }
                dialog.addLine(font, s);
                dialog.layout();
                layout();
                GameMainScreen.instance.flags = 3;
            } else {
                // The matchType 0 reward is worked out here, while other match types get theirs in
                // setRoundResult. Example: stage 7, round 2 won, prize 20000, bonusPerGoal 3 * 500
                // = 1500 and maxCombo 4 give 20000 + 6000 = 26000.
                if (GameState.matchType == 0) {
                    if (roundOutcome == 0)
                        reward = prizeTable[stage][round];
                    else
                        reward = 0;
                    reward += maxCombo * bonusPerGoal;
                    previousMoney = totalMoney;
                    totalMoney += reward;
                }
                dialog.clear();
                String s = "";
                // With six rounds the last three get named labels: round 5 is the final, 4 the
                // semi-final and 3 the quarter-final, while rounds 0 to 2 are numbered.
                if (stage >= 7) {
                    int rounds = getRoundCount();
                    if (round == rounds - 1)
                        s = "总决赛结果 ||";
                    else if (round == rounds - 2)
                        s = "半决赛结果||";
                    else if (round == rounds - 3)
                        s = "四强赛结果||";
                    else
                        s = new StringBuffer().append("回合").append(round + 1).append("结果").append("||").toString();
                } else {
                    s = new StringBuffer().append("回合").append(round + 1).append("结果").append("||").toString();
                }
                if (GameMainScreen.gameMode == 1) {
                    s = new StringBuffer().append(s).append(roundOutcome == 0 ? "击败|" : "落败|").toString();
                    s = new StringBuffer().append(s).append(TournamentScreen.teamNames[opponentIds[stage][round]]).append("|").toString();
                    if (GameState.matchType == 0)
                        s = new StringBuffer().append(s).append("|最长连击:").append(maxCombo).toString();
                }
                if (GameMainScreen.gameMode == 2) {
                    s = new StringBuffer().append(s).append(roundOutcome == 0 ? "完成|" : "失败|").toString();
                    s = new StringBuffer().append(s).append(GameScreen.getUpperLabel(round)).toString();
                }
                s = new StringBuffer().append(s).append("|奖金|").append(GameMainScreen.formatScore(reward)).append("|").toString();
                s = new StringBuffer().append(s).append("|总钱数|").append(GameMainScreen.formatScore(totalMoney)).toString();
                dialog.addLine(font, s);
                dialog.layout();
                layout();
                GameMainScreen.instance.flags = 2;
            }
        }
        if (GameMainScreen.gameMode == 1)
            headline.setText(GameMainScreen.getAchievementName(stage));
        else
            headline.setText(TournamentScreen.getModeName(GameState.matchType));
        // Career plays track 0 and other modes track 1, each only when it is not already playing,
        // so the music does not restart.
        if (GameMainScreen.gameMode == 1) {
            if (Sound.currentTrack != 0)
                Sound.playTrack(0, 0, true);
        } else if (Sound.currentTrack != 1)
            Sound.playTrack(0, 1, true);
        ((Component) dialog).bounds.x = 0;
        layout();
        super.onEnter();
        SceneCanvas.slideIn(banner, 16, 0, 250);
        SceneCanvas.slideIn(headline, 18, 250, 200);
        SceneCanvas.slideIn(dialog, 16, 400, 500);
        visible = true;
    }

    /**
     * Clearing the dialog here means each onEnter builds its text from scratch.
     */
    public void onLeave() {
        visible = false;
        dialog.clear();
        super.onLeave();
    }

    /**
     * The banner is not added as a component, so after the base layout it is pinned to the
     * top-left at topMargin; paint draws it on its own.
     */
    public void layout() {
        super.layout();
        ((Component) banner).bounds.x = 0;
        ((Component) banner).bounds.y = (short) topMargin;
    }

    /**
     * The banner is painted first so the components draw over it.
     */
    public void paint(Graphics g) {
        if (!visible) {
            return;
        }

        banner.paint(g);
        super.paint(g);
    }

    /**
     * Bits 0x210 run the confirm path for the current phase, and bit 0x400 is checked on its own
     * afterwards. Always returns true, so every key is consumed.
     */
    public boolean handleKeyInput(int inputState, int buttonId) {
        if ((inputState & 0x210) != 0) {
            if (phase == 0) {
                if (roundOutcome == 0) {
                    // More rounds remain: with 3 rounds, winning round 1 announces round 2, while
                    // winning round 2 goes to the completion branch.
                    if (round < getRoundCount() - 1) {
                        // Cleared so that entering the scene again before this round is played
                        // shows the intro, not a stale result.
                        roundStarted = false;
                        round++;
                        dialog.clear();
                        String s = "";
                        if (stage >= 7) {
                            int rounds = getRoundCount();
                            if (round == rounds - 1)
                                s = "总决赛 ||";
                            else if (round == rounds - 2)
                                s = "半决赛 ||";
                            else if (round == rounds - 3)
                                s = "四强赛 ||";
                            else
                                s = new StringBuffer().append("回合").append(round + 1).append(" ||").toString();
                        } else {
                            s = new StringBuffer().append("回合").append(round + 1).append(" ||").toString();
                        }
                        if (GameMainScreen.gameMode == 1) {
                            s = new StringBuffer().append(s).append("下一挑战者").append(TournamentScreen.teamNames[opponentIds[stage][round]]).append("|").toString();
                        }
                        if (GameMainScreen.gameMode == 2)
                            s = new StringBuffer().append(s).append("|").append(GameScreen.getUpperLabel(round)).append("|").toString();
                        if (GameState.matchType == 2) {
                            // Time challenge rates grow with the round: round index 2 gives 3 * 3
                            // = 9 per second and 3 * 10 = 30 per ball.
                            bonusPerSecond = (round + 1) * (round + 1);
                            bonusPerGoal = (round + 1) * 10;
                            s = new StringBuffer().append(s).append("|每秒奖金: ").append(bonusPerSecond).toString();
                            s = new StringBuffer().append(s).append("|每球奖金: ").append(bonusPerGoal).toString();
                        }
                        if (GameState.matchType == 3) {
                            // Trick-shot rate per shot: round index 2 gives 50 + 20 = 70.
                            bonusPerKill = 50 + round * 10;
                            s = new StringBuffer().append(s).append("|每杆奖金: ").append(bonusPerKill).toString();
                        }
                        if (GameState.matchType == 0) {
                            bonusPerGoal = (round + 1) * stageMultipliers[stage];
                            s = new StringBuffer().append(s).append("|奖金: ").append(GameMainScreen.formatScore(prizeTable[stage][round])).toString();
                            s = new StringBuffer().append(s).append("|最长连击奖金|").append(bonusPerGoal).append("每点").toString();
                            int target = targetScores[stage][round];
                            // Stage mode 3 always shows its target points; other modes show the
                            // target only when it is above 1.
                            switch (stageModes[stage]) {
                            case 3:
                                s = new StringBuffer().append(s).append("||目标点数: ").append(target).toString();
                                break;
                            default:
                                if (target > 1)
                                    s = new StringBuffer().append(s).append("||最好成绩: ").append(target).toString();
                                break;
                            }
                        }
                        s = new StringBuffer().append(s).append("||拥有现金: ").append(GameMainScreen.formatScore(totalMoney)).append("||").toString();
                        dialog.addLine(font, s);
                        dialog.layout();
                        layout();
                        GameMainScreen.instance.flags = 2;
                        // The combo record is per round, so it starts again with each briefing.
                        maxCombo = 0;
                        phase = 1;
                    } else {
                        // All rounds won: the tournament ends and phase 2 shows the completion
                        // message.
                        inProgress = false;
                        dialog.clear();
                        String s = "";
                        if (GameMainScreen.gameMode == 1) {
                            // Stage 6 finishes the career track and deletes the slot; stages 7 and
                            // up show a portrait when the sheet loads; other stages save progress.
                            if (stage == 6) {
                                s = "完成了职业模式！||";
                                bonusUnlocked = GameMainScreen.updateBestValue(1, stage + 1);
                                GameApp.deleteSlot(GameMainScreen.subMode);
                            } else if (stage >= 7) {
                                AtlasLoader loader = new AtlasLoader("/portraits.is.anim", true, false);
                                SpriteSheet sheet = loader.getSheet("portrait");
                                if (sheet != null) {
                                    dialog.addItem(new SpriteItem(sheet, 0));
                                }
                                s = "|冠军!|";
                                bonusUnlocked = GameMainScreen.updateBestValue(1, stage + 1);
                                GameApp.saveSlot(GameMainScreen.subMode);
                            } else {
                                s = new StringBuffer().append(GameMainScreen.getAchievementName(stage)).append("完成").append("|").toString();
                                bonusUnlocked = GameMainScreen.updateBestValue(1, stage + 1);
                                GameApp.saveSlot(GameMainScreen.subMode);
                            }
                            // Stage 10 is the last row of the tables, so its slot is deleted even
                            // after the save above.
                            if (stage == 10)
                                GameApp.deleteSlot(GameMainScreen.subMode);
                            s = new StringBuffer().append(s).append("||总奖金 ").append(GameMainScreen.formatScore(totalMoney)).toString();
                            s = new StringBuffer().append(s).append(getHighScoreText()).toString();
                            if (stage == 6 && bonusUnlocked)
                                s = new StringBuffer().append(s).append("||开启|大师巡回赛").toString();
                            else if (stage < 10 && bonusUnlocked)
                                s = new StringBuffer().append(s).append("||开启|").append(GameMainScreen.getAchievementName(stage + 1)).append("!").toString();
                        } else {
                            // Challenge-mode completion names the match type and the number of
                            // rounds won.
                            s = new StringBuffer().append(s).append(GameState.matchType == 3 ? "花式淘汰赛|" : "时间挑战淘汰赛|").toString();
                            s = new StringBuffer().append(s).append("|赢得所有").append(getRoundCount()).append("回合").append("|").toString();
                            s = new StringBuffer().append(s).append("|总奖金 ").append(GameMainScreen.formatScore(totalMoney)).append("|").toString();
                            s = new StringBuffer().append(s).append(getHighScoreText()).toString();
                            GameApp.deleteSlot(GameMainScreen.subMode);
                        }
                        dialog.addLine(font, s);
                        dialog.layout();
                        layout();
                        GameMainScreen.instance.flags = 2;
                        phase = 2;
                    }
                } else {
                    // Round lost: challenge mode ends the run, while career mode offers a retry
                    // with flags 4.
                    dialog.clear();
                    String s = null;
                    if (GameMainScreen.gameMode == 2) {
                        s = new StringBuffer().append("游戏结束|").append("|最后回合|").append(round + 1).append("|").toString();
                        s = new StringBuffer().append(s).append("|总奖金|").append(GameMainScreen.formatScore(totalMoney)).toString();
                        s = new StringBuffer().append(s).append(getHighScoreText()).toString();
                        GameApp.deleteSlot(GameMainScreen.subMode);
                        GameMainScreen.instance.flags = 2;
                        inProgress = false;
                    } else {
                        s = new StringBuffer().append("败于|").append(TournamentScreen.teamNames[opponentIds[stage][round]]).toString();
                        s = new StringBuffer().append(s).append("||重试一次?").toString();
                        GameMainScreen.instance.flags = 4;
                    }
                    dialog.addLine(font, s);
                    dialog.layout();
                    layout();
                    phase = 2;
                }
            } else if (phase == 1) {
                // Confirming the briefing launches the announced round.
                startRound();
            } else if (phase == 2) {
                // Phase 2 exit: stage 10 won opens the info panel; other wins go to the career
                // menu below stage 6 and the masters menu from stage 6; a loss below stage 7
                // restarts the level through Difficulty; a loss from stage 7 rolls money back to
                // savedMoney and replays the same round.
                if (GameMainScreen.gameMode == 1) {
                    if (stage == 10 && roundOutcome == 0) {
                        SceneCanvas.hasPendingState = true;
                        GameApp.showScene(GameMainScreen.gameInfoPanel);
                        Difficulty.refreshMenu();
                    } else if (roundOutcome == 0) {
                        if (stage < 6)
                            GameApp.showScene(GameMainScreen.careerMenu);
                        else {
                            GameMainScreen.subMode = 0;
                            GameApp.showScene(GameMainScreen.mastersMenu);
                        }
                    } else if (stage < 7) {
                        Difficulty.selectedLevel = stage;
                        Difficulty.refreshMenu();
                        Difficulty.startLevel();
                    } else {
                        totalMoney = savedMoney;
                        maxCombo = 0;
                        startRound();
                    }
                } else
                    GameApp.showScene(GameMainScreen.challengeMenu);
            }
        }
        // Abandoning after a career loss in phase 2 deletes the slot, ends the tournament and
        // refreshes the menu.
        if ((inputState & 0x400) != 0 && phase == 2 && GameMainScreen.gameMode == 1 && roundOutcome == 1) {
            GameApp.deleteSlot(GameMainScreen.subMode);
            inProgress = false;
            Difficulty.refreshMenu();
            GameApp.instance.restoreAudio();
        }
        return true;
    }

    /**
     * Time challenge (2) and trick shots (3) take their round count from GameScreen.getModeValue;
     * career uses the stage's opponent row length; anything else gives 0.
     */
    public static int getRoundCount() {
        if (GameState.matchType == 2)
            return GameScreen.getModeValue(2);
        if (GameState.matchType == 3)
            return GameScreen.getModeValue(3);
        if (GameMainScreen.gameMode == 1)
            return opponentIds[stage].length;
        return 0;
    }

    /**
     * Starts a new tournament with round -1 and phase 0, so the first confirm announces round 0.
     */
    public static void reset() {
        round = -1;
        totalMoney = 0;
        previousMoney = 0;
        reward = 0;
        inProgress = true;
        bonusUnlocked = false;
        if (GameMainScreen.gameMode == 1) {
            // Career takes its stage from Difficulty, carries the stage's money into previousMoney
            // below stage 7, turns high scores off and forces matchType 0.
            stage = Difficulty.getIndex();
            if (stage < 7)
                previousMoney = Difficulty.getMoney();
            scoreCategory = -1;
            GameState.matchType = 0;
        } else if (GameState.matchType == 3)
            scoreCategory = 1;
        else
            scoreCategory = 0;
        GameState.matchState = 1;
        roundOutcome = 0;
        phase = 0;
    }

    /**
     * For matchType 0 it sets the opponent, stage mode, difficulty and limits, then changes to the
     * level screen; other match types select a level by round and switch GameApp to levels mode.
     */
    private static void startRound() {
        GameScreen.paused = true;
        GameScreen.hasStarted = GameState.matchType == 0 && stage < 7;
        GameApp.gameScreen.startRound(stage);
        if (GameState.matchType == 0) {
            GameState.setOpponent(opponentIds[stage][round]);
            GameScreen.gameMode = stageModes[stage];
            // Difficulty level by stage: 0 to 1 gives 0, 2 to 3 gives 1, 4 to 6 gives 2, and 7 and
            // above gives 3.
            if (stage >= 7)
                Difficulty.level = 3;
            else if (stage < 2)
                Difficulty.level = 0;
            else if (stage < 4)
                Difficulty.level = 1;
            else
                Difficulty.level = 2;
            // Modes 0 to 2 use the target score as the round limit; mode 3 plays one round to
            // reach the target points.
            switch (GameScreen.gameMode) {
            case 0:
            case 1:
            case 2:
                GameScreen.setRoundLimit(targetScores[stage][round]);
                break;
            case 3:
                GameScreen.setRoundLimit(1);
                GameState.targetPoints = targetScores[stage][round];
                break;
            }
            TournamentScreen.betMode = false;
            GameMainScreen.levelScreen.selectTeam(opponentIds[stage][round]);
            GameMainScreen.instance.changeScene(GameMainScreen.levelScreen);
        } else {
            if (GameState.matchType == 2)
                Difficulty.level = 3;
            else
                Difficulty.level = 0;
            if (GameState.matchType == 0)
                GameScreen.selectLevel(stageModes[stage]);
            else
                GameScreen.selectLevel(round);
            GameApp.switchMode(GameApp.MODE_LEVELS);
        }
        // Snapshot for the retry path in handleKeyInput, which restores it after a loss.
        savedMoney = totalMoney;
    }

    /**
     * Stores the outcome, marks the round as played, and adds the reward for non-zero match types.
     * Example for time challenge: 42500 ms left gives 42 * 9 = 378, plus 5 balls * 30 = 150, for
     * 528.
     */
    public static void setRoundResult(int result) {
        roundOutcome = result;
        roundStarted = true;
        reward = 0;
        if (GameState.matchType == 2) {
            reward += (GameState.timeLeft / 1000) * bonusPerSecond;
            reward += GameState.bonusCounts[0] * bonusPerGoal;
        }
        // Trick shots pay only on a win: killCount 2 at 70 per shot gives 3 * 70 = 210.
        if (GameState.matchType == 3 && result == 0)
            reward += (GameState.killCount + 1) * bonusPerKill;
        if (GameState.matchType != 0) {
            previousMoney = totalMoney;
            totalMoney += reward;
        }
        // From stage 7 the outcome comes from the pair scores instead of the argument, and a tie
        // counts as a win because index 0 wins on >=; BaseCanvas.cheatActive also forces a win.
        if (GameMainScreen.gameMode == 1 && stage >= 7) {
            int winner = GameScreen.pairScore[0] >= GameScreen.pairScore[1] ? 0 : 1;
            roundOutcome = winner;
            if (unnamed.BaseCanvas.cheatActive)
                roundOutcome = 0;
        }
        // Keeps the highest extraCount across the round for the combo bonus.
        if (GameScreen.extraCount > maxCombo)
            maxCombo = GameScreen.extraCount;
    }

    /**
     * Takes the money from Difficulty as the new total and jumps to the last round, so the next
     * confirm goes to completion. Example: previousMoney 1000 and getMoney 1800 give a reward of
     * 800.
     */
    public static void finishTimedRound() {
        reward = Difficulty.getMoney() - previousMoney;
        previousMoney = totalMoney;
        totalMoney = Difficulty.getMoney();
        round = getRoundCount() - 1;
    }

    /**
     * Empty when scoreCategory is -1. Otherwise the rank is looked up before the score is
     * inserted, so the text shows the new entry's 1-based place.
     */
    private static String getHighScoreText() {
        String s = "";
        if (scoreCategory != -1) {
            if (GameApp.hiscores.isQualified(scoreCategory, totalMoney)) {
                int rank = GameApp.hiscores.findRank(scoreCategory, totalMoney);
                s = new StringBuffer().append("|级别").append(rank + 1).append("|").append("新的高分").toString();
                GameApp.hiscores.insertScore(scoreCategory, totalMoney, "威尼");
            } else {
                s = "|无高分出现";
            }
        }
        return s;
    }

    /**
     * reset runs first, so phase is 0 and inProgress is true; the fields are then read in the
     * order save writes them. On an exception the trace is printed and the values read so far stay
     * in place.
     */
    public static void load(DataInputStream in) {
        reset();
        try {
            round = in.readInt();
            totalMoney = in.readInt();
            previousMoney = in.readInt();
            savedMoney = in.readInt();
            reward = in.readInt();
            stage = in.readInt();
            scoreCategory = in.readInt();
            roundOutcome = in.readInt();
            bonusPerSecond = in.readInt();
            bonusPerGoal = in.readInt();
            bonusPerKill = in.readInt();
            roundStarted = in.readBoolean();
            boolean hasPanel = in.readBoolean();
            if (hasPanel) {
                GameApp.gameScreen.readState(in);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void save(DataOutputStream out) {
        try {
            // When the round was announced but not played and GameState.isOver is set, round - 1
            // is stored. After loading, phase is 0 and the next confirm raises round back to that
            // round and announces it again.
            if (!roundStarted && GameState.isOver)
                out.writeInt(round - 1);
            else
                out.writeInt(round);
            out.writeInt(totalMoney);
            out.writeInt(previousMoney);
            out.writeInt(savedMoney);
            out.writeInt(reward);
            out.writeInt(stage);
            out.writeInt(scoreCategory);
            out.writeInt(roundOutcome);
            out.writeInt(bonusPerSecond);
            out.writeInt(bonusPerGoal);
            out.writeInt(bonusPerKill);
            out.writeBoolean(roundStarted);
            // The flag tells load whether the game screen's state follows; none is written when
            // the game is over or matchType is 5.
            if (GameState.isOver || GameState.matchType == 5) {
                out.writeBoolean(false);
            } else {
                out.writeBoolean(true);
                GameApp.gameScreen.writeState(out);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
