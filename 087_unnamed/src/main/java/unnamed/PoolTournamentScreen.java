/*
 * Runs the pool game's tournament mode as a phase-driven menu screen. Static tables describe each
 * tournament's stages, field sizes, race lengths and cash bonuses, and static fields hold the live
 * field, standings, pairings and prize total. Each tick, handleInput reads the select key and
 * moves the phase on through advanceMatch and advanceStage, while setPhase rebuilds the header and
 * body for the new phase. Player id 0 is the user: pairings with that id are handed to the game by
 * startSelectedMatch, the outcome comes back through startTrick, and every other pairing is
 * simulated in playMatches. Standings are kept highest-first by shellSort, so slot positions in
 * currentBalls decide who advances, and saveState and loadState write and read the whole state in
 * one fixed order.
 */
package unnamed;

import com.dorbeno.j2me.game.GameApp;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * A grid of two rows: row 0 holds the header text, and row 1 holds the body panel, the league
 * table or the pairing board, which setCell swaps in depending on the phase.
 */
public final class PoolTournamentScreen extends GridPanel {

    /**
     * League points for a win, indexed by tournament. playMatches adds them to the winner's slot,
     * and adds drawPoints to both slots when the score is level.
     */
    private static final int[] winPoints = new int[]{
        2, 2, 2, 2
    };
    private static final int[] drawPoints = new int[]{
        1, 1, 1, 1
    };
    /**
     * Number of stages per tournament. Index stageCount − 1 is the final stage, where
     * isStageCleared demands first place instead of an advanceCounts place.
     */
    public static final int[] stageCounts = new int[]{
        1, 2, 2, 1
    };
    public static final boolean[] knockoutFlags = new boolean[]{
        false, false, true, true
    };
    /**
     * Rule set per tournament, copied to PoolGame.ruleSet and applied when a match or trick
     * starts.
     */
    public static final int[] modeIds = new int[]{
        2, 1, 2, 1
    };
    public static final boolean[] timedStages = new boolean[]{
        false, true, false, false
    };
    /**
     * Per tournament and stage, how many opponents to draw from each of six player groups.
     * resetBallLimits caps each entry at the group's unused ids and pickBallWithLimit spends them.
     * Only the first stage, and a later stage that grows the field, reads it. Tournament 0's
     * quotas sum to 16, which covers its 15 drawn opponents.
     */
    public static final int[][][] seedCounts = new int[][][]{
        {
            {
                2, 4, 4, 3, 2, 1
            }
        },
        {
            {
                2, 1, 1, 1, 1, 1
            }
        },
        {
            {
                0, 1, 1, 1, 2, 2
            },
            {
                7, 6, 6, 6, 6, 6
            }
        }
    };
    /**
     * Stage kind per tournament and stage: 0 is a partial league, 1 a full round robin, 2 a
     * knockout and 3 trick survival, matching getStageDescription. isLeagueStage treats 0 and 1
     * alike, and isTrickStage accepts only 3.
     */
    public static final int[][] stageTypes = new int[][]{
        {
            2
        },
        {
            1, 2
        },
        {
            0, 2
        },
        {
            3
        }
    };
    /**
     * How many top slots carry over to the next stage. −1 marks final stages, where isStageCleared
     * uses 1 instead. setupMatches reads the previous stage's entry to decide how many players it
     * keeps.
     */
    public static final int[][] advanceCounts = new int[][]{
        {
            -1
        },
        {
            4, -1
        },
        {
            4, -1
        },
        {
            -1
        }
    };
    /**
     * Field size per stage. In knockouts the field halves each round: shrinkBallSet keeps
     * playerCounts >> matchIndex, so tournament 0 plays 16, 8, 4 and then 2 players over its four
     * rounds.
     */
    public static final int[][] playerCounts = new int[][]{
        {
            16
        },
        {
            8, 4
        },
        {
            8, 32
        }
    };
    /**
     * Rounds per stage. −1 asks getMatchCount to derive a full round robin from the field size,
     * for example 8 players → 7 rounds.
     */
    public static final int[][] matchCounts = new int[][]{
        {
            4
        },
        {
            -1, 2
        },
        {
            2, 5
        },
        {
            9
        }
    };
    /**
     * Race length per tournament, stage and round, passed to PoolGame.setRaceLength. playMatches
     * needs racks / 2 + 1 racks to win, so 9 → 5, 5 → 3 and 2 → 2.
     */
    public static final int[][][] racksToWin = new int[][][]{
        {
            {
                3, 5, 7, 9
            }
        },
        {
            {
                2, 2, 2, 2, 2, 2, 2, 2
            },
            {
                5, 7
            }
        },
        {
            {
                3, 3
            },
            {
                3, 3, 5, 7, 9
            }
        }
    };
    /**
     * Cash per rack of winning margin in a match (showRackResults), or per spare attempt in a
     * trick round (showTrickResults), indexed by tournament, stage and round.
     */
    public static final int[][][] rackBonuses = new int[][][]{
        {
            {
                2500, 3000, 3500, 5000
            }
        },
        {
            {
                1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000
            },
            {
                5000, 7000
            }
        },
        {
            {
                1000, 1000
            },
            {
                3000, 5000, 6000, 7000, 10000
            }
        },
        {
            {
                1000, 2000, 3000, 4000, 5000, 6000, 7000, 8000, 10000
            }
        }
    };
    /**
     * Cash added to prizeMoney when a stage is cleared (showStageResult) or the tournament is
     * finished (showCongratulations).
     */
    public static final int[][] stageBonuses = new int[][]{
        {
            20000
        },
        {
            5000, 10000
        },
        {
            5000, 10000
        },
        {
            25000
        }
    };
    /**
     * Maps each trick round to an index into trickNames, trickDescriptions and trickIsSpecial, so
     * round 0 uses entry 5 and round 2 uses entry 0.
     */
    public static final int[] trickOrder = new int[]{
        5, 3, 0, 4, 1, 2, 6, 7, 8
    };
    public static final boolean[] trickIsSpecial = new boolean[]{
        true, false, false, false, false, false, false, false, false
    };
    public static final String[] trickNames = new String[]{
        "4 BALL BREAK",
        "ZIG ZAG",
        "TRIPLE POT",
        "HAPPY POT",
        "DOUBLE POT",
        "DOUBLE TROUBLE",
        "THIN CUT DOUBLE",
        "TRIPLE POT TROUBLE",
        "KEMPY POT"
    };
    public static final String[] trickDescriptions = new String[]{
        "Pot 4 balls in one amazing shot!",
        "Avoid all the other balls and pot the 9-ball.",
        "Pot the ball then screw back for the others. ",
        "Pot the 9-ball with a smile. ",
        "Pot the ball and then screw back to pot the ball in the opposite pocket.",
        "Pot the 9-ball, taking care to avoid the walls of balls. ",
        "Pot both balls with one shot.",
        "Pot 3 out of the 4 balls with one shot.",
        "Pot the 9-ball."
    };
    /**
     * Set by show and cleared by hide. paint draws nothing while it is false.
     */
    private static boolean screenActive = false;
    public static boolean freshStart = true;
    /**
     * True while a match or trick started from this screen is in play. It is saved and restored
     * with the state, and cleared whenever the screen leaves for the menu or the end screen.
     */
    public static boolean trickRunning = false;
    /**
     * Outcome recorded by startTrick. Outside league stages, isRoundWon counts only 0 as a win.
     */
    public static int selectedIndex = 0;

    static {
        String[] array = {
            "/trick_4ballbreak.replay",
            "/trick_zig_zag.replay",
            "/trick_triple_pot_screwback.replay",
            "/trick_happy_pot.replay",
            "/trick_double_pot_screwback_long.replay",
            "/trick_double_trouble.replay",
            "/trick_thin_cut_double.replay",
            "/trick_triple_pot_trouble.replay",
            "/trick_kempy_pot.replay"
        };
    }
    /**
     * Position in the tournament: tournamentIndex picks a row in every table, stageIndex the stage
     * inside it, and matchIndex the round inside that stage.
     */
    public static int tournamentIndex = 0;
    public static int stageIndex = 0;
    public static int matchIndex = 0;
    /**
     * Current step of the screen flow, 0 to 11. handleInput and setPhase both switch on it.
     */
    public static int phase = 0;
    /**
     * One bit per player id already drawn into this tournament, so ids must stay below 64. Only
     * the first stage's setupMatches clears it.
     */
    public static long usedBallMask = 0L;
    /**
     * Player ids of the current stage, slot by slot, with points and rackDifferences parallel to
     * it. After sortStandings, slot 0 is the leader.
     */
    public static int[] currentBalls = null;
    /**
     * Draw order of the first stage. It stays fixed for the stage so that pairSeeds can rotate
     * over stable positions, and it is null in later stages.
     */
    public static int[] seedOrder = null;
    public static int[] points = null;
    public static int[] rackDifferences = null;
    /**
     * Per player id, a bit set for each opponent already met. It is only allocated for league
     * stages.
     */
    public static long[] playedPairs = null;
    /**
     * Pairings of the current round as {id, id}. They are rebuilt when phase 3 is entered from
     * another phase, and saved with the state.
     */
    public static int[][] matchups = (int[][]) null;
    /**
     * Racks won by each side of the matchup with the same index, filled in by playMatches.
     */
    public static int[][] matchResults = (int[][]) null;
    private static TextBox headerBox;
    public static TextPanel mainPanel;
    private static TextBox bodyText;
    /**
     * League table with four columns: rank, name (four times as wide), rack difference and points.
     */
    public static GridPanel tableScreen = new GridPanel(1);
    private static TextBox rankColumn = new TextBox();
    private static TextBox nameColumn = new TextBox();
    private static TextBox rdColumn = new TextBox();
    private static TextBox ptColumn = new TextBox();
    public static int prizeMoney = 0;
    public static ImagePack logoPack;
    public static Sprite logoSprites;
    private static String roundLabel = "";
    /**
     * Draw quota left per player group. resetBallLimits fills it from a seedCounts row and
     * pickBallWithLimit decrements it.
     */
    private static int[] remainingBalls = new int[6];
    /**
     * High-score line built by buildHighScoreText and appended by the end screens.
     */
    private static String resultText = "";

    // Shell sort on keys (ties broken by secondary); payload and secondary are permuted alongside.
    public static final void shellSort(int[] keys, int[] secondary, boolean descending, int[] payload) {
        // With descending false, the largest key ends up first, because a swap happens whenever
        // keys[j] > keys[prev]. With true, the smallest ends up first. Gaps halve from length / 2
        // down to 1, and the final gap-1 pass is a plain insertion sort; for example, keys {1, 3,
        // 2} with false end as {3, 2, 1}.
        for (int gap = keys.length / 2; gap > 0; gap /= 2) {
            for (int start = 0; start < gap; start++) {
                sortGapPass(keys, secondary, gap, start, descending, payload);
            }
        }
    }

    private static void sortGapPass(int[] keys, int[] secondary, int gap, int start, boolean descending, int[] payload) {
        // Insertion sort over the chain start, start + gap, start + 2·gap and so on. Each element
        // walks back one gap at a time until it is in order, and every swap is mirrored in payload
        // and secondary so the three arrays stay aligned.
        for (int i = start + gap; i < keys.length; i += gap) {
            for (int j = i; j >= gap; j -= gap) {
                int prev = j - gap;
                // Together the four clauses mean "already in order": the keys compare in the
                // wanted direction and, when the keys tie and secondary is present, secondary
                // compares the same way. Fully equal entries stop the walk, so they keep their
                // order within a pass.
                if ((descending || keys[j] <= keys[prev])
                        && (!descending || keys[j] >= keys[prev])
                        && (descending || secondary == null || keys[j] != keys[prev] || secondary[j] <= secondary[prev])
                        && (!descending || secondary == null || keys[j] != keys[prev] || secondary[j] >= secondary[prev])) {
                    break;
                }
                int temp = keys[j];
                keys[j] = keys[prev];
                keys[prev] = temp;
                if (payload != null) {
                    int tempPayload = payload[j];
                    payload[j] = payload[prev];
                    payload[prev] = tempPayload;
                }
                if (secondary != null) {
                    int tempSecondary = secondary[j];
                    secondary[j] = secondary[prev];
                    secondary[prev] = tempSecondary;
                }
            }
        }
    }

    /**
     * Text for a stageTypes value; any other value yields an empty string.
     */
    public static final String getStageDescription(int stageType) {
        switch (stageType) {
            case 0:
                return "This is a league stage where you will play some, but not all, of your opponents. The games will be decided by chance. You must finish in the top half of the table to go through. Failure to do so will mean your elimination from the tournament before the knockout stage.";
            case 1:
                return "This is a full round robin league stage where you will play all of your opponents once.";
            case 2:
                return "This is a knockout stage where only the winner progresses. Beat your opponent in a best of X racks match or you'll be going home early.";
            case 3:
                return "This is a survival stage where you must complete each task. You will get a number of attempts to complete each task and will get bonuses for any attempts you have spare.";
            default:
                return "";
        }
    }

    public static final String getTournamentName(int tournament) {
        switch (tournament) {
            case 0:
                return "World Pool Masters";
            case 1:
                return "Premier League Pool";
            case 2:
                return "World Pool Championship";
            case 3:
                return "Trick Survival";
            default:
                return "";
        }
    }

    public static final String getWelcomeText(int tournament) {
        switch (tournament) {
            case 0:
                return "Welcome to the World Pool Masters. The tournament takes place at the Riviera Hotel and Casino in Las Vegas as 16 of the biggest names from around the world go head to head for the $20,000 top prize. \n\nBreak Style: Alternate Break";
            case 1:
                return "Welcome to Premier League Pool. This is fast paced pool like you've never seen before. You'll need your wits about as 8 of the best battle it out in this quick fire pool tournament. There's a time limit of 25 seconds on every shot with only the sharpest and fastest players progressing! \n\nBreak Style: Alternate Break";
            case 2:
                return "Welcome to the World Pool Championship, the biggest and grandest event in world pool. Here you will pit yourself against the 128 best players from all across the globe. It doesn't get any bigger than this! \n\nBreak Style: Winner Breaks";
            case 3:
                return "Welcome to the Trick Shot Survival Mode. You will play through a sequence of progressively harder trick shots, needing to complete each one in the least amount of attempts possible.";
            default:
                return "";
        }
    }

    /**
     * Builds the two-row layout and the four-column table once. The logo pack is created here, but
     * show loads it and hide unloads it. refreshDisplay then places headerBox and mainPanel in the
     * grid.
     */
    public PoolTournamentScreen() {
        super(2);
        defineRow(0, 1, -1, 0);
        defineRow(1, 1, 1, 0);
        logoPack = new ImagePack("/logos.is", false, false, false);
        logoSprites = logoPack.getSprite("logo");
        headerBox = new TextBox();
        headerBox.align = 1;
        mainPanel = new TextPanel();
        bodyText = mainPanel.textBox;
        bodyText.align = 3;
        rankColumn.align = 256;
        nameColumn.align = 256;
        ptColumn.align = 768;
        rdColumn.align = 768;
        tableScreen.defineRow(0, 4, 1, 0);
        tableScreen.setCell(0, 0, rankColumn, 1, 2);
        tableScreen.setCell(0, 1, nameColumn, 4, 2);
        tableScreen.setCell(0, 2, rdColumn, 1, 2);
        tableScreen.setCell(0, 3, ptColumn, 1, 2);
        refreshDisplay();
    }

    /**
     * Starts the first tournament at phase 1 with no prize. It only sets phase; the welcome text
     * appears when show next calls setPhase(phase), and setupMatches replaces the bracket arrays
     * when phase 2 begins.
     */
    public static final void resetTournament() {
        freshStart = false;
        tournamentIndex = 0;
        stageIndex = 0;
        matchIndex = 0;
        prizeMoney = 0;
        phase = 1;
    }

    /**
     * Returns the description text, not the title, of the trick for the current round, found
     * through trickOrder.
     */
    public static final String getTrickName() {
        int trick = trickOrder[matchIndex];
        return trickDescriptions[trick];
    }

    public static final boolean isTrickSpecial() {
        int trick = trickOrder[matchIndex];
        return trickIsSpecial[trick];
    }

    public static final boolean isKnockout() {
        return knockoutFlags[tournamentIndex];
    }

    @Override
    public final void show() {
        logoPack.load();
        setPhase(phase);
        update();
        super.show();
        MenuFrame.animate(headerBox, 20, 250, 200);
        MenuFrame.animate(mainPanel, 17, 400, 500);
        screenActive = true;
    }

    @Override
    public final void hide() {
         // Clearing every text box drops the content; the next show rebuilds it through setPhase.
         screenActive = false;
        logoPack.unload();
        headerBox.clear();
        bodyText.clear();
        rankColumn.clear();
        nameColumn.clear();
        rdColumn.clear();
        ptColumn.clear();
        super.hide();
    }

    @Override
    public final void update() {
        super.update();
    }

    /**
     * Entry point back from gameplay. It moves to phase 4, the result screen, and records the
     * outcome that isRoundWon reads. The result text appears when show re-enters phase 4.
     */
    public static final void startTrick(int index) {
        phase = 4;
         selectedIndex = index;
    }

    @Override
    public final void tick() {
        super.tick();
         handleInput();
        if (phase == 5) {
             typeNextChar();
        }
    }

    @Override
    public final void paint(Graphics graphics) {
        if (!screenActive) {
             return;
        }
        Backdrop.draw(graphics, 0, bounds.x, bounds.y, bounds.width, bounds.height);
        super.paint(graphics);
    }

    /**
     * Number of rounds in the current stage. A league entry of −1 means full round robin: with an
     * even field everyone meets once in n − 1 rounds (8 → 7), and with an odd field it takes n
     * rounds because one player sits out each round.
     */
    public final int getMatchCount() {
        if (isLeagueStage()) {
            if (matchCounts[tournamentIndex][stageIndex] == -1) {
                if (playerCounts[tournamentIndex][stageIndex] % 2 == 0) {
                    return playerCounts[tournamentIndex][stageIndex] - 1;
                }
                return playerCounts[tournamentIndex][stageIndex];
            }
            return matchCounts[tournamentIndex][stageIndex];
        }
        return matchCounts[tournamentIndex][stageIndex];
    }

    public final int getStageCount() {
        return stageCounts[tournamentIndex];
    }

    /**
     * Removes the tournament menu from the screen stack before returning to the main menu, and
     * clears trickRunning so no match counts as in progress.
     */
    private void leaveTrickMode() {
        GameApp.removeScreen(Screens.tournamentMenu);
        trickRunning = false;
         GameApp.returnToMenu();
    }

    /**
     * Runs after the last round of a stage. A cleared final stage leads to phase 8, a cleared
     * earlier stage leads to the next stage's intro in phase 2, and a stage that was not cleared
     * leads to game over.
     */
    private void advanceStage() {
        if (isStageCleared()) {
            if (stageIndex == getStageCount() - 1) {
                 setPhase(8);
            } else {
                 stageIndex++;
                 setPhase(2);
            }
        } else {
                 setPhase(9);
        }
    }

    /**
     * Moves on after a round. A lost knockout round ends in phase 9. After the stage's last round,
     * a non-final stage shows its result in phase 7, whose select then calls advanceStage, while
     * the final stage goes straight to advanceStage. Otherwise the next round's intro follows.
     */
    private void advanceMatch() {
        if (isRoundWon()) {
            if (matchIndex == getMatchCount() - 1) {
                if (stageIndex < getStageCount() - 1) {
                     setPhase(7);
                } else {
                     advanceStage();
                }
            } else {
                 matchIndex++;
                 setPhase(3);
            }
        } else {
                 setPhase(9);
        }
    }

    public final void handleInput() {
        // Only select moves the flow forward. back is checked only in phase 1, where it quits to
        // the menu, and phase 0 ignores input entirely.
        boolean select = Keys.isPressed(32784);
        boolean back = Keys.isPressed(65536);
        switch (phase) {
            case 0:
                return;
            case 1:
                if (select) {
                     setPhase(2);
                    return;
                }
                if (back) {
                    leaveTrickMode();
                    return;
                }
                break;
            case 2:
                if (select) {
                     setPhase(3);
                    return;
                }
                break;
            case 3:
                if (select) {
                    // Trick rounds start at once, while matches first show the phase 11 briefing.
                    if (isTrickStage()) {
                         startSelectedMatch();
                        return;
                    }
                     setPhase(11);
                    return;
                }
                break;
            case 4:
                if (select) {
                    // Repeats the advanceMatch decision inline for trick rounds, which skip the
                    // simulated results and league table of phases 5 and 6.
                    if (isTrickStage()) {
                        if (isRoundWon()) {
                            if (matchIndex == getMatchCount() - 1) {
                                if (stageIndex < getStageCount() - 1) {
                                     setPhase(7);
                                } else {
                                     advanceStage();
                                }
                            } else {
                                 matchIndex++;
                                 setPhase(3);
                            }
                        } else {
                             setPhase(9);
                        }
                        return;
                    }
                     setPhase(5);
                    return;
                }
                break;
            case 5:
                if (select) {
                    // While the results are still typing, the first select only completes the
                    // text, and a second select moves on.
                    if (!isResultsFinished()) {
                         startTyping();
                    } else if (isLeagueStage()) {
                         setPhase(6);
                    } else {
                         advanceMatch();
                    }
                    return;
                }
                break;
            case 6:
                if (select) {
                     advanceMatch();
                    return;
                }
                break;
            case 7:
                if (select) {
                     advanceStage();
                    return;
                }
                break;
            case 8:
                if (select) {
                    // Tournament 2 won with the user in slot 0 leads to the game-complete screen.
                    // A win in any other tournament returns to the menu.
                    if (isTournamentAlive()) {
                        if (tournamentIndex == 2) {
                             setPhase(10);
                        } else {
                            leaveTrickMode();
                        }
                    } else {
                         setPhase(9);
                    }
                    return;
                }
                break;
            case 9:
                if (select) {
                    leaveTrickMode();
                    return;
                }
                break;
            case 10:
                if (select) {
                    GameApp.removeScreen(Screens.tournamentMenu);
                    trickRunning = false;
                    GameApp.showScreen(Screens.endScreen);
                    return;
                }
                break;
            case 11:
                if (select) {
                     startSelectedMatch();
                    return;
                }
                break;
        }
    }

    private void setPhase(int newPhase) {
        // phase is stored before the screen is built, so the helpers below see the new value;
        // oldPhase is only consulted by phase 3.
        int oldPhase = phase;
        phase = newPhase;
        switch (newPhase) {
            case 0:
                return;
            case 1:
                showMessage(getTournamentName(tournamentIndex), getWelcomeText(tournamentIndex), 3);
                stageIndex = 0;
                return;
            case 2: {
                // setupMatches uses only stageIndex, which advanceStage has already raised, so it
                // builds the field for the stage just entered before matchIndex restarts at 0.
                if (!isTrickStage()) {
                     setupMatches();
                }
                int stageType = stageTypes[tournamentIndex][stageIndex];
                showMessage("STAGE " + (stageIndex + 1), getStageDescription(stageType), 2);
                matchIndex = 0;
                return;
            }
            case 3:
                if (!isTrickStage()) {
                    // Pairings are only rebuilt when phase 3 is entered from another phase.
                    // Re-entering it through show, as after loadState, keeps the saved matchups.
                    if (oldPhase != 3) {
                         // Knockout losers are dropped first, because pairRandomly pairs whatever
                         // remains in currentBalls.
                         shrinkBallSet();
                        if (isLeagueStage()) {
                             pairSeeds();
                        } else {
                             pairRandomly();
                        }
                    }
                    showRoundIntro();
                } else {
                     showTrickIntro();
                }
                 // Saves at each round intro, once this round's pairings and standings are in
                 // place.
                 GameApp.autoSave();
                return;
            case 4:
                if (isTrickStage()) {
                    showTrickResults();
                } else {
                    showRackResults();
                }
                return;
            case 5:
                // Simulates the round, re-sorts so that winners or leaders come first, and then
                // starts the typewriter text.
                playMatches();
                sortStandings();
                 showLeagueResults();
                return;
            case 6:
                showLeagueTable();
                return;
            case 7:
                // Trick stages have no standings to sort.
                if (!isTrickStage()) {
                    sortStandings();
                }
                 showStageResult();
                return;
            case 8:
                showCongratulations();
                return;
            case 9:
                showGameOver();
                return;
            case 10:
                 showCompleteScreen();
                return;
            case 11:
                showMessage(buildRoundLabel(), "You are about to take part in a competition match. You will be awarded cash prizes for winning more racks than your opponent. You will also receive a style bonus for potting multiple balls at once, playing doubles and rail shots amongst others.\n\nBest of luck!", 2);
                return;
        }
    }

    /**
     * League and trick rounds read as a count, for example "ROUND 3/7". Knockouts name their last
     * two rounds, so tournament 0's four rounds read ROUND 1, ROUND 2, SEMI FINAL and FINAL.
     */
    private String buildRoundLabel() {
        int matches = getMatchCount();
        if (isLeagueStage() || isTrickStage()) {
            int matchNumber = matchIndex + 1;
             roundLabel = "ROUND " + matchNumber + "/" + matches;
        } else if (matchIndex == matches - 1) {
            roundLabel = "FINAL";
        } else if (matchIndex == matches - 2) {
            roundLabel = "SEMI FINAL";
        } else {
            int roundNumber = matchIndex + 1;
            roundLabel = "ROUND " + roundNumber;
        }
        return roundLabel;
    }

    /**
     * Sizes the header to its content and puts headerBox and mainPanel back into the grid, which
     * replaces any board or table placed in row 1. In phase 5 the body is first shortened by a
     * scaled 64 units.
     */
    private void refreshDisplay() {
        headerBox.update();
        headerBox.bounds.height = headerBox.contentBounds.height;
        bodyText.align = 3;
        if (phase == 5) {
            mainPanel.bounds.height -= Viewport.scale(64);
        }
        mainPanel.update();
        setCell(0, 0, headerBox, 1, 0);
        setCell(1, 0, mainPanel, 1, 0);
    }

    /**
     * The tournament logo is added only when tournamentIndex is a valid frame of the logo sprite.
     * nextState is written to the frame's softKeyMode after layout.
     */
    private void showMessage(String title, String body, int nextState) {
        headerBox.clear();
        headerBox.append(MenuFrame.titleFont, title);
        bodyText.clear();
        if (tournamentIndex >= 0 && tournamentIndex < logoSprites.frameCount) {
            bodyText.appendSprite(logoSprites, tournamentIndex);
            bodyText.append(MenuFrame.bodyFont, "\n\n");
        }
        bodyText.append(MenuFrame.bodyFont, body);
        refreshDisplay();
         update();
        ((MenuFrame) Screens.frame).softKeyMode = nextState;
    }

    /**
     * Slot of a player id in currentBalls, or −1 if it is absent. Because currentBalls is kept
     * sorted, findBallIndex(0) is the user's standing.
     */
    private int findBallIndex(int ball) {
        for (int i = 0; i < currentBalls.length; i++) {
            if (currentBalls[i] == ball) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Counts the ids from groupFirst to groupLast of the given group, both ends included, whose
     * bit is still clear in usedBallMask.
     */
    private int countRemainingBalls(int ball) {
        int count = 0;
        int lo =  Players.groupFirst[ball];
        int hi =  Players.groupLast[ball];
        for (int bit = lo; bit <= hi; bit++) {
            if ((usedBallMask & 1L << bit) == 0L) {
                count++;
            }
        }
        return count;
    }

    /**
     * Copies a quota row into remainingBalls, capping each group at its unused ids so the draw
     * never asks for more than exist. reset clears the mask first, which setupMatches does only
     * for the first stage.
     */
    private void resetBallLimits(int[] limits, boolean reset) {
        if (reset) {
            usedBallMask = 0L;
        }
        for (int i = 0; i < remainingBalls.length; i++) {
            remainingBalls[i] = limits[i];
            int remaining;
            if ((remaining = countRemainingBalls(i)) < remainingBalls[i]) {
                remainingBalls[i] = remaining;
            }
        }
    }

    /**
     * Picks a group that still has quota, scanning circularly from a random group so the order
     * varies. For example, with quotas {0, 1, 0, 0, 0, 0} and a start of 3, the scan visits 3, 4,
     * 5, 0 and then 1, returns 1 and leaves every quota at zero. It returns −1 once every quota is
     * spent.
     */
    private int pickBallWithLimit() {
        int start = MatchState.random(0, remainingBalls.length - 1);
        for (int i = 0; i < remainingBalls.length; i++) {
            int ball = (start + i) % remainingBalls.length;
            if (remainingBalls[ball] > 0) {
                remainingBalls[ball]--;
                return ball;
            }
        }
        return -1;
    }

    /**
     * Picks a random unused id inside the group's range, scanning circularly from a random offset,
     * and marks it in usedBallMask. It returns 1 when the whole range is already used.
     */
    private int pickUnusedBall(int ballIndex) {
        int lo =  Players.groupFirst[ballIndex];
        int hi =  Players.groupLast[ballIndex];
        int span = hi - lo + 1;
        int start = MatchState.random(0, span - 1);
        for (int k = 0; k < span; k++) {
            int candidate = (k + start) % span + lo;
            if ((usedBallMask & 1L << candidate) == 0L) {
                usedBallMask |= 1L << candidate;
                return candidate;
            }
        }
        return 1;
    }

    private boolean isLeagueStage() {
        if (stageTypes[tournamentIndex][stageIndex] != 0 && stageTypes[tournamentIndex][stageIndex] != 1) {
            return false;
        }
        return true;
    }

    private static boolean isTrickStage() {
        if (stageTypes[tournamentIndex][stageIndex] == 3) {
            return true;
        }
        return false;
    }

    /**
     * In the first stage, slot 0 is always the user (id 0), and the other slots are drawn group by
     * group under the quotas, with seedOrder recording the draw. Later stages keep the top
     * advanceCounts slots of the previous stage, which sortStandings has put first, and top up
     * with fresh draws when the new field is larger. usedBallMask is kept, so no earlier id is
     * drawn again. For example, tournament 2 keeps 4 of 8 players and draws 28 more to reach 32.
     */
    private void setupMatches() {
        int count;
        int[] newBalls = new int[count = playerCounts[tournamentIndex][stageIndex]];
        if (stageIndex == 0) {
             seedOrder = new int[count];
             resetBallLimits(seedCounts[tournamentIndex][stageIndex], true);
            newBalls[0] = 0;
             seedOrder[0] = 0;
            for (int i = 1; i < count; i++) {
                newBalls[i] = pickUnusedBall(pickBallWithLimit());
                 seedOrder[i] = newBalls[i];
            }
        } else {
             seedOrder = null;
            int prevCount = advanceCounts[tournamentIndex][stageIndex - 1];
            if (count > prevCount) {
                for (int i = 0; i < prevCount; i++) {
                    newBalls[i] = currentBalls[i];
                }
                 resetBallLimits(seedCounts[tournamentIndex][stageIndex], false);
                for (int i = prevCount; i < count; i++) {
                    newBalls[i] = pickUnusedBall(pickBallWithLimit());
                }
            } else {
                for (int i = 0; i < count; i++) {
                    newBalls[i] = currentBalls[i];
                }
            }
        }
         currentBalls = newBalls;
         // points restart at zero. League stages also get a fresh rackDifferences and a 64-entry
         // playedPairs, one entry per possible id.
         points = new int[count];
        if (isLeagueStage()) {
             rackDifferences = new int[count];
             playedPairs = new long[64];
        } else {
             playedPairs = null;
             rackDifferences = null;
        }
    }

    /**
     * In knockouts, before every round after the first, keeps the first playerCounts >> matchIndex
     * slots. These are the winners, because playMatches gave each winner winsNeeded points and
     * sortStandings moved them ahead. For example, 16 players at matchIndex 2 leave 4. points are
     * zeroed for the new round.
     */
    private void shrinkBallSet() {
        if (isLeagueStage()) {
            return;
        }
        if (matchIndex == 0) {
            return;
        }
        int count;
        int[] kept = new int[count = playerCounts[tournamentIndex][stageIndex] >> matchIndex];
        for (int i = 0; i < count; i++) {
            kept[i] = currentBalls[i];
        }
         currentBalls = kept;
         points = new int[count];
    }

    /**
     * Puts the highest points first, because descending false sorts largest first. League ties go
     * to the larger rack difference, and the ids move with their scores.
     */
    private void sortStandings() {
        if (isLeagueStage()) {
             shellSort(points, rackDifferences, false, currentBalls);
        } else {
             shellSort(points, null, false, currentBalls);
        }
    }

    /**
     * Returns a random id from currentBalls whose bit is clear in both masks, scanning circularly
     * from a random slot, or −1 if none qualifies.
     */
    private int findFreeBall(long used, long blocked) {
        int start = MatchState.random(0, currentBalls.length - 1);
        for (int i = 0; i < currentBalls.length; i++) {
            int ball = currentBalls[(i + start) % currentBalls.length];
            if ((used & 1L << ball) == 0L && (blocked & 1L << ball) == 0L) {
                return ball;
            }
        }
        return -1;
    }

    // Round-robin pairing: seeds rotate around the table by the current round number.
    private void pairSeeds() {
        int pairs;
         // Indexes seedOrder rather than currentBalls, so positions stay fixed while the standings
         // change. With an even field, slot n−1 stays put and the others rotate: 8 players give
         // slot pairs (0,7), (6,1), (5,2), (4,3) in round 0 and (6,7), (5,0), (4,1), (3,2) in
         // round 1. With an odd field, n/2 pairs are made and one slot sits out.
         matchups = new int[pairs = currentBalls.length / 2][2];
        int odd = currentBalls.length % 2 == 1 ? 1 : 0;
        int unused = 0;
        int offset = matchIndex;
        long taken = 0L;
        for (int pair = 0; pair < pairs; pair++) {
            int first;
            int second;
            if (odd != 0) {
                first = (offset + (currentBalls.length - pair - 1)) % currentBalls.length;
                second = (offset + (pair + 1)) % currentBalls.length;
            } else if (pair == 0) {
                int s = offset == 0 ? 0 : offset + 1;
                first = (currentBalls.length - s) % currentBalls.length;
                second = currentBalls.length - 1;
            } else {
                int s = currentBalls.length - offset - 1;
                first = (currentBalls.length - 1 + (s - pair)) % (currentBalls.length - 1);
                second = (s + pair) % (currentBalls.length - 1);
            }
            int leftSeed = seedOrder[first];
            int rightSeed = seedOrder[second];
             matchups[pair][0] = leftSeed;
             matchups[pair][1] = rightSeed;
        }
    }

    /**
     * Walks currentBalls in slot order. Each id not yet taken gets a random partner that is
     * neither taken nor itself and, in league stages, is not an id already met according to
     * playedPairs. Both ids then join taken, so each id appears in at most one pair.
     */
    private void pairRandomly() {
        int pairs;
         matchups = new int[pairs = currentBalls.length / 2][2];
        int pairIndex = 0;
        long taken = 0L;
        for (int i = 0; i < currentBalls.length; i++) {
            int ball = currentBalls[i];
            if ((taken & 1L << ball) == 0L) {
                long reserved = isLeagueStage() && playedPairs != null ? playedPairs[ball] : 0L;
                long blocked = taken | 1L << ball;
                int partner = findFreeBall(blocked, reserved);
                taken = blocked | 1L << partner;
                 matchups[pairIndex][0] = ball;
                 matchups[pairIndex][1] = partner;
                pairIndex++;
            }
        }
    }

    /**
     * Checks the prize against the high-score slot and, if it qualifies, adds it under the first
     * profile name; the place shown is the table rank plus one. The text is left in resultText for
     * the caller to append.
     */
    private void buildHighScoreText() {
        int slot = getHighScoreSlot();
        resultText = "";
        if (GameApp.highScores.isHighScore(slot, prizeMoney)) {
            int place = GameApp.highScores.getRank(slot, prizeMoney) + 1;
            resultText += "Your score of $" + prizeMoney + " puts you in place #" + place + "\n\n";
            GameApp.highScores.addScore(slot, prizeMoney, Players.profileNames[0]);
        } else {
            resultText += "\nYour score of $" + prizeMoney + " does not give a high score. \n\n";
        }
    }

    /**
     * Slot 4 is used for the trick tournament, and the other tournaments use their own index.
     */
    private int getHighScoreSlot() {
        if (isTrickStage()) {
            return 4;
        }
        return 0 + tournamentIndex;
    }

    private void showCompleteScreen() {
        headerBox.clear();
        if (!isTrickStage()) {
            headerBox.appendSprite(logoSprites, tournamentIndex);
        }
        headerBox.append(MenuFrame.titleFont, "\nGAME COMPLETE");
        bodyText.clear();
        bodyText.append(MenuFrame.bodyFont, "\n\nCongratulations! You completed the tournament!\n\n");
        refreshDisplay();
        update();
        ((MenuFrame) Screens.frame).softKeyMode = 2;
    }

    /**
     * Also runs buildHighScoreText, so a lost run can still enter the score table.
     */
    private void showGameOver() {
        headerBox.clear();
        if (!isTrickStage()) {
            headerBox.appendSprite(logoSprites, tournamentIndex);
        }
        headerBox.append(MenuFrame.titleFont, "\nGAME OVER");
        bodyText.clear();
        buildHighScoreText();
        bodyText.append(MenuFrame.bodyFont, "\n\nYou didn't win this time. Try again!\n\n");
        bodyText.append(MenuFrame.bodyFont, resultText);
        refreshDisplay();
        update();
        ((MenuFrame) Screens.frame).softKeyMode = 2;
    }

    /**
     * Pays the final stage bonus into prizeMoney before the high-score check, so the recorded
     * score includes it. Only tournaments 0 and 1 can unlock a next one, and the unlock text
     * appears only when Screens.unlock returns true.
     */
    private void showCongratulations() {
        headerBox.clear();
        if (!isTrickStage()) {
            headerBox.appendSprite(logoSprites, tournamentIndex);
        }
        headerBox.append(MenuFrame.titleFont, "\nCONGRATULATIONS");
        bodyText.clear();
        bodyText.append(MenuFrame.bodyFont, "You completed:\n");
        bodyText.append(MenuFrame.titleFont, getTournamentName(tournamentIndex) + "\n\n");
        bodyText.append(MenuFrame.bodyFont, "Bonus Earned: $" + stageBonuses[tournamentIndex][stageIndex] + "\n");
         prizeMoney += stageBonuses[tournamentIndex][stageIndex];
        bodyText.append(MenuFrame.bodyFont, "Total Bonus: $" + prizeMoney + "\n\n");
        buildHighScoreText();
        bodyText.append(MenuFrame.bodyFont, resultText);
        if (tournamentIndex < 2) {
            int next = tournamentIndex + 1;
            if (Screens.unlock(2, next)) {
                bodyText.append(MenuFrame.bodyFont, "You have unlocked:\n");
                bodyText.appendSprite(logoSprites, next);
                bodyText.append(MenuFrame.bodyFont, "\n" + getTournamentName(tournamentIndex + 1));
            }
        }
        refreshDisplay();
        update();
        ((MenuFrame) Screens.frame).softKeyMode = 2;
    }

    /**
     * A single pairing is shown as plain text in mainPanel. Several pairings get a scrolling board
     * placed in row 1 instead.
     */
    private void showRoundIntro() {
        headerBox.clear();
        headerBox.appendSprite(logoSprites, tournamentIndex);
        headerBox.append(MenuFrame.titleFont, "\n" + buildRoundLabel());
        headerBox.update();
        headerBox.bounds.height = headerBox.contentBounds.height;
        setCell(0, 0, headerBox, 1, 0);
        if (matchups.length > 1) {
            Widget board;
            // Scrolling list of all pairings, bouncing up and down when it doesn't fit.
            (board = (new Widget() {

                public WrapLabel[] leftRows;
                public WrapLabel[] rightRows;
                public Label vsLabel;
                // Content height summed by layout: spacing, then every row, then spacing again.
                // paint compares it with bounds.height.
                public int totalWidth = 0;
                public int gapWidth = Viewport.scale(6);
                public int spacing = Viewport.scale(16);
                // Scroll offset in 16.16 fixed point, as the << 16 and >> 16 conversions in paint
                // show.
                public int scroll = 0;
                public boolean scrollingForward = true;

                @Override
                public final void layout() {
                    int offset = spacing;
                    leftRows = new WrapLabel[matchups.length];
                    rightRows = new WrapLabel[matchups.length];
                    vsLabel = new Label(MenuFrame.titleFont, "VS");
                    vsLabel.bounds.x = (short) ((bounds.width - vsLabel.bounds.width) / 2);
                    for (int i = 0; i < matchups.length; i++) {
                        int[] pair = matchups[i];
                        leftRows[i] = new WrapLabel(3, MenuFrame.smallFont, Players.names[pair[0]]);
                        leftRows[i].bounds.width = (short) (bounds.width / 2 - vsLabel.bounds.width / 2);
                        leftRows[i].layout();
                        leftRows[i].bounds.x = (short) (bounds.width / 2 - leftRows[i].bounds.width - vsLabel.bounds.width / 2);
                        rightRows[i] = new WrapLabel(3, MenuFrame.smallFont, Players.names[pair[1]]);
                        rightRows[i].bounds.width = (short) (bounds.width / 2 - vsLabel.bounds.width / 2);
                        rightRows[i].layout();
                        rightRows[i].bounds.x = (short) (bounds.width / 2 + vsLabel.bounds.width / 2);
                        int rowHeight = FixedMath.max(leftRows[i].bounds.height, rightRows[i].bounds.height) + gapWidth;
                        leftRows[i].bounds.y = (short) offset;
                        rightRows[i].bounds.y = (short) offset;
                        leftRows[i].bounds.height = (short) rowHeight;
                        rightRows[i].bounds.height = (short) rowHeight;
                        leftRows[i].layout();
                        rightRows[i].layout();
                        offset += rowHeight;
                    }
                    // The board keeps two thirds of the height it was given, and the rows scroll
                    // within that.
                    bounds.height = (short) (bounds.height * 2 / 3);
                    totalWidth = offset + spacing;
                }

                @Override
                public final void paint(Graphics graphics) {
                    Viewport.setClip(bounds);
                    // Only content taller than the box plus one spacing scrolls. It moves down to
                    // totalWidth − height, reverses, returns to 0 and reverses again. Shorter
                    // content gets a negative scroll of half the free space, which centres it.
                    if (totalWidth > bounds.height + spacing) {
                        if (scrollingForward) {
                            scroll += FixedMath.mul(Clock.frameDelta, 1048576);
                            // Each ternary shifts the magnitude by 16 and restores the sign, so
                            // negative values convert to fixed point symmetrically.
                            if (scroll > ((totalWidth - bounds.height < 0 ? -(-(totalWidth - bounds.height) << 16) : totalWidth - bounds.height << 16))) {
                                scroll = totalWidth - bounds.height < 0 ? -(-(totalWidth - bounds.height) << 16) : totalWidth - bounds.height << 16;
                                scrollingForward = false;
                            }
                        } else {
                            scroll -= FixedMath.mul(Clock.frameDelta, 1048576);
                            if (scroll < 0) {
                                scroll = 0;
                                scrollingForward = true;
                            }
                        }
                    } else {
                        scroll = -(bounds.height - totalWidth < 0 ? -(-(bounds.height - totalWidth) << 16) : bounds.height - totalWidth << 16) / 2;
                    }
                    // Rows keep their layout positions. shift is added only for painting and
                    // removed afterwards, and the VS label gets the same treatment, so repeated
                    // frames do not drift.
                    int shift = bounds.y - (scroll < 0 ? -(-scroll >> 16) : scroll >> 16);
                    for (int k = 0; k < matchups.length; k++) {
                        leftRows[k].bounds.y += shift;
                        rightRows[k].bounds.y += shift;
                        leftRows[k].paint(graphics);
                        int gap = (FixedMath.max(leftRows[k].bounds.height, rightRows[k].bounds.height) - vsLabel.bounds.height) / 2;
                        vsLabel.bounds.y += rightRows[k].bounds.y + gap;
                        vsLabel.paint(graphics);
                        vsLabel.bounds.y -= rightRows[k].bounds.y + gap;
                        rightRows[k].paint(graphics);
                        rightRows[k].bounds.y -= shift;
                        leftRows[k].bounds.y -= shift;
                    }
                    Viewport.resetClip();
                }
            })).layout();
            bodyText.clear();
            setCell(1, 0, board, 1, 0);
        } else {
            int[] pair = matchups[0];
            bodyText.clear();
            bodyText.append(MenuFrame.bodyFont, Players.names[pair[0]] + "\n\n");
            bodyText.append(MenuFrame.titleFont, "VS");
            bodyText.append(MenuFrame.bodyFont, "\n\n" + Players.names[pair[1]]);
             bodyText.update();
            bodyText.align = 3;
            setCell(1, 0, mainPanel, 1, 0);
        }
         update();
        ((MenuFrame) Screens.frame).softKeyMode = 2;
    }

    /**
     * Only builds resultsText and resets the typewriter; typeNextChar reveals it over the
     * following ticks. On a level score the first id is named as the winner with DREW. For
     * example, scores {1, 3} read "<second> WON 3:1 VS <first>".
     */
    private void showLeagueResults() {
        headerBox.clear();
        headerBox.appendSprite(logoSprites, tournamentIndex);
        headerBox.append(MenuFrame.titleFont, "\n" + buildRoundLabel());
        bodyText.clear();
         resultsText = "\n\nResults...\n\n";
         charIndex = 0;
         typeDelay = 0;
        for (int idx = 0; idx < matchups.length; idx++) {
            int[] pair = matchups[idx];
            int[] scores;
            String winner = (scores = matchResults[idx])[0] >= scores[1] ? Players.names[pair[0]] : Players.names[pair[1]];
            String loser = scores[0] < scores[1] ? Players.names[pair[0]] : Players.names[pair[1]];
            int hi = scores[0] >= scores[1] ? scores[0] : scores[1];
            int lo = scores[0] < scores[1] ? scores[0] : scores[1];
            String verdict = scores[0] != scores[1] ? "WON" : "DREW";
             resultsText = resultsText + winner + " " + verdict + " " + hi + ":" + lo + " \n     VS " + loser + "\n\n";
        }
         resultsText += "\nEND.\n";
         resultsText = resultsText.toUpperCase();
        refreshDisplay();
        bodyText.align = 0;
         update();
        ((MenuFrame) Screens.frame).softKeyMode = 2;
    }

    private boolean isResultsFinished() {
        if (charIndex == resultsText.length()) {
            return true;
        }
        return false;
    }

    /**
     * Sets charIndex to length − 1 and banks enough time that the single typeNextChar call shows
     * all but the trailing newline. It leaves charIndex equal to the length, so isResultsFinished
     * then reports true.
     */
    private void startTyping() {
         charIndex = resultsText.length() - 1;
         typeDelay = 100;
        typeNextChar();
    }

    // Typewriter effect: reveals the results one character at a time with a blinking cursor.
    private void typeNextChar() {
         // Time budget: each step needs more than 50 ms banked and costs 50 ms, or 200 ms on a
         // newline, so every line pauses before the next one starts.
         typeDelay += Clock.elapsedMillis;
        if (charIndex < resultsText.length() && typeDelay > 50) {
            // The scroll position is restored after the text is rebuilt below.
            int scroll = bodyText.scrollY;
            if (resultsText.charAt(charIndex) == '\n') {
                 typeDelay -= 200;
            } else {
                 typeDelay -= 50;
            }
            bodyText.clear();
            bodyText.append(MenuFrame.smallFont, resultsText.substring(0, charIndex++));
            if (cursorOn) {
                bodyText.append(MenuFrame.smallFont, "_");
            }
            cursorOn = !cursorOn;
            bodyText.update();
            bodyText.scrollY = scroll;
        }
        // Scrolls text that overflows the box while typing continues, and afterwards until the
        // banked time passes 2000 ms, which is roughly two seconds after the last character.
        if ((typeDelay < 2000 || charIndex < resultsText.length()) && bodyText.contentBounds.height > bodyText.bounds.height - bodyText.margin) {
            bodyText.scroll(-Clock.frameDelta * 32);
        }
    }

    private void showRackResults() {
        headerBox.clear();
        headerBox.appendSprite(logoSprites, tournamentIndex);
        headerBox.append(MenuFrame.titleFont, "\n" + buildRoundLabel());
        int diff;
        // won is the rack margin floored at 0. For example, tournament 0 round 0 won 5:3 gives
        // diff 2 and a bonus of 2500 × 2 = 5000 plus the style bonus, while a 2:5 loss shows diff
        // −3 and earns only the style bonus.
        int won = (diff = PoolGame.rackScores[0] - PoolGame.rackScores[1]) < 0 ? 0 : diff;
        bodyText.clear();
        bodyText.append(MenuFrame.bodyFont, "Current Prize: $" + prizeMoney + "\n");
        bodyText.append(MenuFrame.bodyFont, "Style Bonus: $" + MatchState.styleBonus[0] + "\n");
        bodyText.append(MenuFrame.bodyFont, "Rack Difference: " + diff + " (Won: " + PoolGame.rackScores[0] + " Lost: " + PoolGame.rackScores[1] + ")\n");
        bodyText.append(MenuFrame.bodyFont, "Rack Win Bonus: $" + rackBonuses[tournamentIndex][stageIndex][matchIndex] + "\n");
        // The whole total is added to prizeMoney once, each time phase 4 is built.
        int bonus = rackBonuses[tournamentIndex][stageIndex][matchIndex] * won;
        bodyText.append(MenuFrame.bodyFont, "Bonus: $" + bonus + "\n\n");
        int total = MatchState.styleBonus[0] + bonus;
        bodyText.append(MenuFrame.bodyFont, "Total Bonus: $" + total + "\n\n");
         prizeMoney += total;
        bodyText.append(MenuFrame.bodyFont, "New Prize Total: $" + prizeMoney + "\n");
        refreshDisplay();
         update();
        ((MenuFrame) Screens.frame).softKeyMode = 2;
    }

    /**
     * Pays a bonus per attempt left. For example, round 0 of the trick stage with 3 attempts left
     * adds 1000 × 3 = 3000.
     */
    private void showTrickResults() {
        headerBox.clear();
        headerBox.append(MenuFrame.titleFont, buildRoundLabel());
        bodyText.clear();
        bodyText.append(MenuFrame.bodyFont, "Current Prize: $" + prizeMoney + "\n");
        bodyText.append(MenuFrame.bodyFont, "Attempts Left: " + MatchState.attemptsLeft + "\n");
        bodyText.append(MenuFrame.bodyFont, "Bonus Per Attempt Left: $" + rackBonuses[tournamentIndex][stageIndex][matchIndex] + "\n");
        int bonus = rackBonuses[tournamentIndex][stageIndex][matchIndex] * MatchState.attemptsLeft;
        bodyText.append(MenuFrame.bodyFont, "Bonus: $" + bonus + "\n\n");
         prizeMoney += bonus;
        bodyText.append(MenuFrame.bodyFont, "New Prize Total: $" + prizeMoney + "\n");
        refreshDisplay();
         update();
        ((MenuFrame) Screens.frame).softKeyMode = 2;
    }

    /**
     * The stage bonus is paid only on success. The advancing list is the top advanceCounts slots
     * of currentBalls, which sortStandings ordered on entering phase 7.
     */
    private void showStageResult() {
        headerBox.clear();
        headerBox.appendSprite(logoSprites, tournamentIndex);
        bodyText.clear();
        boolean cleared;
        if (cleared = isStageCleared()) {
            headerBox.append(MenuFrame.titleFont, "\nSTAGE COMPLETE");
            bodyText.append(MenuFrame.bodyFont, "Bonus Earned: $" + stageBonuses[tournamentIndex][stageIndex] + "\n");
             prizeMoney += stageBonuses[tournamentIndex][stageIndex];
            bodyText.append(MenuFrame.bodyFont, "Total Bonus: $" + prizeMoney + "\n\n");
        } else {
            headerBox.append(MenuFrame.titleFont, "\nSTAGE FAILED");
        }
        int advancing = advanceCounts[tournamentIndex][stageIndex];
        bodyText.append(MenuFrame.bodyFont, "The " + advancing + " who move into the next stage are: \n\n ");
        for (int k = 0; k < advancing; k++) {
            bodyText.append(MenuFrame.bodyFont, Players.names[currentBalls[k]] + "\n");
        }
        refreshDisplay();
         update();
        ((MenuFrame) Screens.frame).softKeyMode = 2;
    }

    /**
     * The trick title comes through trickOrder, and the bonus per spare attempt comes from
     * rackBonuses for this round.
     */
    private void showTrickIntro() {
        headerBox.clear();
        headerBox.append(MenuFrame.titleFont, buildRoundLabel());
        bodyText.clear();
        int trick = trickOrder[matchIndex];
        bodyText.append(MenuFrame.titleFont, trickNames[trick] + "\n\n");
        bodyText.append(MenuFrame.bodyFont, "Attempts: 5\n");
        bodyText.append(MenuFrame.bodyFont, "Bonus Per Attempt Left: " + rackBonuses[tournamentIndex][stageIndex][matchIndex] + "\n");
        refreshDisplay();
         update();
        ((MenuFrame) Screens.frame).softKeyMode = 2;
    }

    // Simulates the computer matches; a pairing with player 0 takes the real rack scores.
    private void playMatches() {
         matchResults = new int[matchups.length][2];
        int racks;
        // Majority of the race: for example, 9 racks need 5 wins and 2 racks need 2, at which
        // point the simulation stops early.
        int winsNeeded = (racks = racksToWin[tournamentIndex][stageIndex][matchIndex]) / 2 + 1;
        for (int m = 0; m < matchups.length; m++) {
            int[] pair = matchups[m];
            int[] result = matchResults[m];
            // Recorded in both directions so that either id's mask excludes the other in later
            // pairRandomly calls.
            if (playedPairs != null) {
                playedPairs[pair[0]] |= 1L << pair[1];
                playedPairs[pair[1]] |= 1L << pair[0];
            }
            int skill0;
            int skill1;
            if (pair[0] != 0 && pair[1] != 0) {
                skill0 = Players.getRating(pair[0], 4, 0);
                skill1 = Players.getRating(pair[1], 4, 0);
                // Each simulated rack is seven games, each comparing random draws up to the two
                // ratings. Seven games cannot tie, so every rack goes to one side.
                for (int r = 0; r < racks; r++) {
                    int wins0 = 0;
                    int wins1 = 0;
                    for (int game = 0; game < 7; game++) {
                        if (MatchState.random(0, skill0) >= MatchState.random(0, skill1)) {
                            wins0++;
                        } else {
                            wins1++;
                        }
                    }
                    if (wins0 > wins1) {
                        result[0]++;
                    } else if (wins1 > wins0) {
                        result[1]++;
                    }
                    if (result[0] >= winsNeeded || result[1] >= winsNeeded) {
                        break;
                    }
                }
            } else {
                // The user's real rack scores are stored with the pair's orientation, so result[0]
                // always belongs to pair[0].
                result[0] = 0 == pair[0] ? PoolGame.rackScores[0] : PoolGame.rackScores[1];
                result[1] = 0 == pair[0] ? PoolGame.rackScores[1] : PoolGame.rackScores[0];
            }
            int slot0 = findBallIndex(pair[0]);
            int slot1 = findBallIndex(pair[1]);
            // Leagues accumulate rack difference and points across rounds. Knockouts overwrite
            // both slots, giving the winner winsNeeded and the loser 0, and on a level score the
            // second id takes the win.
            if (isLeagueStage()) {
                 rackDifferences[slot0] += result[0] - result[1];
                 rackDifferences[slot1] += result[1] - result[0];
                if (result[0] > result[1]) {
                     points[slot0] += winPoints[tournamentIndex];
                } else if (result[0] < result[1]) {
                     points[slot1] += winPoints[tournamentIndex];
                } else {
                     points[slot1] += drawPoints[tournamentIndex];
                     points[slot0] += drawPoints[tournamentIndex];
                }
            } else if (result[0] > result[1]) {
                 points[slot0] = winsNeeded;
                 points[slot1] = 0;
            } else {
                 points[slot0] = 0;
                 points[slot1] = winsNeeded;
            }
        }
    }

    /**
     * Fills the four columns row by row from the sorted standings and places tableScreen in row 1.
     * A positive rack difference gets a leading plus sign.
     */
    private void showLeagueTable() {
        bodyText.clear();
        headerBox.clear();
        headerBox.appendSprite(logoSprites, tournamentIndex);
        headerBox.append(MenuFrame.titleFont, "\nLEAGUE TABLE");
        headerBox.update();
        setCell(0, 0, headerBox, 1, 0);
        rankColumn.clear();
        nameColumn.clear();
        ptColumn.clear();
        rdColumn.clear();
        rankColumn.append(MenuFrame.bodyFont, "P.\n");
        nameColumn.append(MenuFrame.bodyFont, "NAME\n");
        rdColumn.append(MenuFrame.bodyFont, "RD\n");
        ptColumn.append(MenuFrame.bodyFont, "PT\n");
        for (int i = 0; i < currentBalls.length; i++) {
            int ball = currentBalls[i];
            ptColumn.append(MenuFrame.bodyFont, points[i] + "\n");
            rdColumn.append(MenuFrame.bodyFont, (rackDifferences[i] > 0 ? "+" : "") + rackDifferences[i] + "\n");
            nameColumn.append(MenuFrame.smallFont, Players.names[ball] + "\n");
            rankColumn.append(MenuFrame.bodyFont, (i + 1) + "\n");
        }
        setCell(1, 0, tableScreen, 1, 0);
         update();
         tableScreen.update();
        ((MenuFrame) Screens.frame).softKeyMode = 2;
    }

    /**
     * League rounds always count as won. Other rounds count as won only if startTrick reported 0.
     */
    private boolean isRoundWon() {
        if (isLeagueStage() || selectedIndex == 0) {
            return true;
        }
        return false;
    }

    /**
     * The user must sit within the advancing slots. For example, in tournament 1 stage 0 the limit
     * is 4, so slot 3 clears. In a final stage the limit is 1, so only first place clears, and
     * trick stages always clear.
     */
    private boolean isStageCleared() {
        if (isTrickStage()) {
            return true;
        }
        int stageCount = getStageCount();
        int limit = 1;
        int slot = findBallIndex(0);
        if (stageIndex < stageCount - 1) {
            limit = advanceCounts[tournamentIndex][stageIndex];
        }
        if (slot < limit) {
            return true;
        }
        return false;
    }

    /**
     * True only when the user leads the standings, or in the trick tournament.
     */
    private boolean isTournamentAlive() {
        if (isTrickStage()) {
            return true;
        }
        int slot;
        if ((slot = findBallIndex(0)) == 0) {
            return true;
        }
        return false;
    }

    /**
     * Trick rounds reset the game for mode 3 and start play. A match first finds the user's
     * opponent, and if the user has no pairing this round, the round is simulated at once through
     * phase 5. Otherwise the race length comes from racksToWin, the opponent id goes to
     * MatchState.addOpponent, and play starts with GameApp.setState(2).
     */
    public final void startSelectedMatch() {
        int index = 0;
        if (isTrickStage()) {
            MatchState.mode = 3;
            PoolGame.tournamentMode = true;
            GameApp.game.resetMatch();
            PoolGame.ruleSet = modeIds[tournamentIndex];
            MatchState.turn = 0;
            MatchState.state = 1;
             trickRunning = true;
            PoolGame.applyRuleSet(PoolGame.ruleSet);
            PoolGame.resetTable();
            PoolGame.resetScores();
            GameApp.setState(2);
        } else {
            int ball;
            if ((ball = getAutoWinner( matchups)) == -1) {
                 setPhase(5);
                return;
            }
             Screens.frame.dismiss();
             GameApp.game.clearMatch();
             trickRunning = true;
            MatchState.mode = 0;
            PoolGame.tournamentMode = true;
            PoolGame.ruleSet = modeIds[tournamentIndex];
             PoolGame.setRaceLength(racksToWin[tournamentIndex][stageIndex][matchIndex]);
             GameApp.game.resetMatch();
             PoolGame.setHumanPlayers(1);
             MatchState.addOpponent(ball);
             MatchState.addOpponent(ball);
            MatchState.turn = 0;
            MatchState.state = 1;
            PoolGame.applyRuleSet(PoolGame.ruleSet);
            PoolGame.resetTable();
            PoolGame.resetScores();
            GameApp.setState(2);
        }
    }

    /**
     * Returns the id paired with player 0, or −1 if player 0 is in no pairing.
     */
    private int getAutoWinner(int[][] pairs) {
        for (int i = 0; i < pairs.length; i++) {
            int[] pair;
            if ((pair = pairs[i])[0] == 0) {
                return pair[1];
            }
            if (pair[1] == 0) {
                return pair[0];
            }
        }
        return -1;
    }

    /**
     * Reads the fields in exactly the order saveState writes them. isTrickStage runs on the
     * indices just read, so it takes the writer's branch, and a zero count restores null.
     * resetTournament runs first, so phase stays 1 unless no game state follows, in which case
     * phase 3 resumes at the round intro. Exceptions are printed and not rethrown.
     */
    public static final void loadState(DataInputStream stream) {
        resetTournament();
        try {
             trickRunning = stream.readBoolean();
             tournamentIndex = stream.readInt();
             stageIndex = stream.readInt();
             matchIndex = stream.readInt();
             prizeMoney = stream.readInt();
            if (!isTrickStage()) {
                int count;
                 currentBalls = new int[count = stream.readInt()];
                 points = new int[count];
                for (int i = 0; i < count; i++) {
                     currentBalls[i] = stream.readInt();
                     points[i] = stream.readInt();
                }
                int longCount;
                if ((longCount = stream.readInt()) > 0) {
                     playedPairs = new long[longCount];
                    for (int i = 0; i < longCount; i++) {
                         playedPairs[i] = stream.readLong();
                    }
                } else {
                     playedPairs = null;
                }
                int rackCount;
                if ((rackCount = stream.readInt()) > 0) {
                     rackDifferences = new int[rackCount];
                    for (int i = 0; i < rackCount; i++) {
                         rackDifferences[i] = stream.readInt();
                    }
                } else {
                     rackDifferences = null;
                }
                int seedCount;
                if ((seedCount = stream.readInt()) > 0) {
                     seedOrder = new int[seedCount];
                    for (int i = 0; i < seedCount; i++) {
                         seedOrder[i] = stream.readInt();
                    }
                } else {
                     seedOrder = null;
                }
                int pairCount;
                 matchups = new int[pairCount = stream.readInt()][2];
                for (int i = 0; i < pairCount; i++) {
                     matchups[i][0] = stream.readInt();
                     matchups[i][1] = stream.readInt();
                }
            } else {
                 currentBalls = null;
                 points = null;
                 rackDifferences = null;
                 playedPairs = null;
                 matchups = (int[][]) null;
            }
            boolean hasPlayer;
            if (hasPlayer = stream.readBoolean()) {
                 GameApp.game.readState(stream);
            } else {
                 phase = 3;
            }
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    /**
     * Layout: a boolean and four ints, then, outside trick stages, the slot count with id/points
     * pairs, each optional array as a count (0 for null) followed by its values, and the matchups.
     * A final flag says whether the game's own state follows, which it does only while the match
     * is not over.
     */
    public static final void saveState(DataOutputStream stream) {
        try {
            stream.writeBoolean(trickRunning);
            stream.writeInt(tournamentIndex);
            stream.writeInt(stageIndex);
            stream.writeInt(matchIndex);
            stream.writeInt(prizeMoney);
            if (!isTrickStage()) {
                stream.writeInt(currentBalls.length);
                for (int i = 0; i < currentBalls.length; i++) {
                    stream.writeInt(currentBalls[i]);
                    stream.writeInt(points[i]);
                }
                if (playedPairs != null) {
                    stream.writeInt(playedPairs.length);
                    for (int i = 0; i < playedPairs.length; i++) {
                        stream.writeLong(playedPairs[i]);
                    }
                } else {
                    stream.writeInt(0);
                }
                if (rackDifferences != null) {
                    stream.writeInt(rackDifferences.length);
                    for (int i = 0; i < rackDifferences.length; i++) {
                        stream.writeInt(rackDifferences[i]);
                    }
                } else {
                    stream.writeInt(0);
                }
                if (seedOrder != null) {
                    stream.writeInt(seedOrder.length);
                    for (int i = 0; i < seedOrder.length; i++) {
                        stream.writeInt(seedOrder[i]);
                    }
                } else {
                    stream.writeInt(0);
                }
                stream.writeInt(matchups.length);
                for (int i = 0; i < matchups.length; i++) {
                    stream.writeInt(matchups[i][0]);
                    stream.writeInt(matchups[i][1]);
                }
            }
            if (!MatchState.matchOver) {
                stream.writeBoolean(true);
                GameApp.game.writeState(stream);
            } else {
                stream.writeBoolean(false);
            }
        } catch (Exception error) {
            error.printStackTrace();
        }
    }
     /**
      * Typewriter state for phase 5: the text to reveal, the next prefix length, the banked
      * milliseconds and the cursor blink.
      */
     private String resultsText;
     private int charIndex;
     private int typeDelay;
     private boolean cursorOn;

    {
        resultsText = "";
        charIndex = 0;
        typeDelay = 0;
        cursorOn = true;
    }
}
