/*
 * Runs a tournament career as a screen driven by phases, with stages of three kinds: league rounds
 * played as a round robin, knockout rounds drawn as a bracket, and a timed bonus stage that plays
 * replay files. Each tick calls handleInput, which reads the next and cancel keys and, depending
 * on the phase, calls setPhase, advanceTurn, advanceStage or startRound. setPhase then rebuilds
 * the title and message panels for the new phase. Stage setup (prepareStage), pairing (pairRotated
 * or pairGreedy), simulated results (recordResults) and ranking (sortSlots) all work on shared
 * static arrays indexed by levelIndex, scoreStage and turnIndex, and writeState and readState save
 * and restore these in one fixed order. The human is player id 0, and their match result is read
 * back from GameScreen.pixelOffset after startRound hands control to the match screen.
 */
package unnamed;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Holds the career state, almost all of it static so that the save routines and other screens can
 * reach it without an instance; only the typed-text fields belong to the instance.
 */
public final class RouletteGame extends GameScreen2 {

    /**
     * Points added to a player's league score for each match won and each match tied, indexed by
     * levelIndex; with these values a 2:0 win earns 2 points and a 1:1 tie earns 1 point for each
     * side.
     */
    private static final int[] winScores = { 2 },
                               tieScores = { 1 };

    /**
     * playerCounts gives the number of stages in each level (read through getPlayerCount), so
     * level 0 has stages 0 and 1; roundCounts is copied into GameScreen.menuIndex when a league or
     * knockout match starts.
     */
    public static final int[] playerCounts = { 2, 1 },
                              roundCounts = { 2 };

    // number of draws taken from each of the six player groups
    public static final int[][][] startValues = {
        { {10, 0, 0, 0, 0, 0}, },
    };

    /**
     * Stage type for each level and stage: 0 or 1 is a league stage (isSimpleStage), 3 is the
     * timed bonus stage (isBonusStage), and any other value, such as 2, is played as a knockout.
     */
    public static final int[][] stepTypes = {
        { 1, 2 },
        { 3 },
    };

    /**
     * How many players at the top of a stage's table go through to the next stage. hasRoundsLeft
     * uses it as the qualifying rank and showBonusScreen lists that many names; the last stage
     * uses -1 because hasRoundsLeft then asks for first place instead.
     */
    public static final int[][] groupSizes = {
        { 4, -1 },
        { -1 },
    };

    /**
     * Number of players in each stage of a level; prepareStage sizes ballNumbers and scores by it,
     * and a knockout halves it each round, so 4 players give 2 matches and then 1.
     */
    public static final int[][] groupLengths = {
        { 10, 4 },
    };

    /**
     * Rounds per stage. A value of -1 makes getRoundSize derive the count from groupLengths, so 10
     * league players give 9 rounds; for a knockout the value is also the number of bracket
     * columns.
     */
    public static final int[][] rowCounts = {
        { -1, 2 },
        { 10 },
    };

    /**
     * Games per match for each round: {5, 7} means the first knockout round is played over up to 5
     * games and the second over up to 7. A match is won on games / 2 + 1, so 3 of 5 or 4 of 7; in
     * the league, 2 games need 2 wins, which allows a 1:1 tie.
     */
    public static final int[][][] thresholds = {
        {
          {2, 2, 2, 2, 2, 2, 2, 2, 2},
          {5, 7},
        },
    };

    /**
     * Money per unit of result in each round. League and knockout entries are multiplied by the
     * human's score in showCashScreen, and bonus entries by whole seconds in showTimedScreen, so
     * 1000 per point and a score of 2 pay 2000.
     */
    public static final int[][][] prizes = {
        {
            {1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000},
            {5000, 7000},
        },
        {
            {60, 70, 80, 90, 100, 110, 120, 130, 140, 150},
        },
    };

    /**
     * Lump sum added when a stage ends with the human going through (showBonusScreen) or when the
     * last stage ends (showPayoutScreen), indexed by level and stage.
     */
    public static final int[][] bonusMoney = {
        { 5000, 10000, },
        { 25000, },
    };

    /**
     * Maps a bonus-stage turnIndex to the replay index used by replayFiles, replayLengths,
     * getBallLabel and getColourName; turn 0 uses index 2, so it reads replayFiles[2] with length
     * 120.
     */
    public static final int[] ballOrder = { 2, 3, 9, 0, 5, 8, 7, 4, 1, 6, };

    /**
     * Passed as the second argument of GameScreen.loadLevel for the replay at the same index.
     */
    public static final int[] replayLengths = { 150, 240, 120, 105, 90, 105, 180, 240, 105, 90, };

    /**
     * Resource paths of the bonus-stage replays, always read through ballOrder rather than by
     * turnIndex directly.
     */
    public static final String[] replayFiles = {
        "/time_6reds1black.replay",
        "/time_15reds.replay",
        "/time_6redsb.replay",
        "/time_colours.replay",
        "/time_colours2.replay",
        "/time_linecolours.replay",
        "/time_luckybreak.replay",
        "/time_redscircle.replay",
        "/time_redsblackpink.replay",
        "/time_4redblue.replay",
    };

    /**
     * Position in the career: levelIndex selects the row of every table above, scoreStage the
     * stage within the level, turnIndex the round within the stage, and phase the screen state
     * handled by handleInput and setPhase.
     */
    public static int levelIndex = 0,
                      scoreStage = 0,
                      turnIndex = 0,
                      phase = 0;

    /**
     * One bit for each player id already drawn into the tournament. prepareStage clears it only
     * for stage 0, so later stages draw only players not yet taken; the long holds bits for ids 0
     * to 63.
     */
    public static long usedMask = 0L;

    /**
     * Parallel tables for the current stage. ballNumbers holds the player ids, reordered into
     * standings by sortSlots, and scores and netWins hold each entry's points and game difference
     * at the same index. slots keeps the stage-0 draw order that pairRotated indexes into, so the
     * rotation stays fixed after ballNumbers is sorted.
     */
    public static int ballNumbers[] = null,
                      slots[] = null,
                      scores[] = null,
                      netWins[] = null;

    /**
     * For each player id, a bit for every opponent already met in the league. recordResults fills
     * it and pairGreedy uses it to exclude repeat pairings; prepareStage allocates 16 entries.
     */
    public static long pairMasks[] = null;

    /**
     * The current round's pairings as {first, second} player ids, and the games each side won in
     * that pairing, stored at the same index.
     */
    public static int pairs[][] = null,
                      pairResults[][] = null;

    /**
     * Knockout bracket indexed [round][match][side]. historyA holds player ids, written by
     * pairGreedy, and historyB holds games won, written by recordResults; creditsScroller draws
     * both.
     */
    public static int historyA[][][] = null,
                      historyB[][][] = null;

    /**
     * Money won so far in this career. Payout screens add to it, and setPhase rolls it back when a
     * phase is rebuilt.
     */
    public static int totalWinnings = 0;
    /**
     * Set by beginWithFlag. Any non-zero value in a knockout stage makes canAdvanceTurn fail,
     * which ends the career on the loss screen.
     */
    public static int extraFlag = 0;

    /**
     * The phase setPhase built last, and totalWinnings at the moment it was first built; together
     * they let a rebuilt phase restore the winnings instead of paying out again.
     */
    private static int shownPhase = -1,
                       winningsBefore = 0;

    public static boolean ready = true;

    public static boolean started = false;

    private static Display2 picture;

    private static Panel titlePanel;

    public static Scene mainScene;
    private static Panel messagePanel;

    public static GameScreen2 resultMenu = new GameScreen2(1);

    private static Panel indexColumn = new Panel(),
                         nameColumn = new Panel(),
                         deltaColumn = new Panel(),
                         scoreColumn = new Panel();

    static
    {
        new GameScreen2(1);
    }

    public static Font font,
                       titleFont;

    private static boolean menuVisible = false;

    private static Scroller creditsScroller;

    public static String resultText = "";

    private static String roundLabel = "";

    /**
     * Draws left for each player group during the current fill; resetDraws caps them at the
     * group's free players and pickDraw spends them.
     */
    private static int remainingDraws[] = new int[6];

    private static String resultMessage = "";

    /**
     * Typing-effect state for the league results: the full text, how many characters have been
     * stepped through, a timer fed by Application.frameDelta, and whether the cursor is drawn on
     * the next step.
     */
    private String pendingText = "";
    private int textPos = 0;
    private int textTimer = 0;
    private boolean cursorOn = true;

    /**
     * The gap starts at half the array length and halves down to 1. With ascending false the
     * largest key comes first and, for equal keys, the larger tie value; for keys {1, 3} with
     * linked {7, 9} the result is keys {3, 1} and linked {9, 7}. Either ties or linked may be
     * null.
     */
    public static final void sortPairs(int keys[], int ties[], boolean ascending, int linked[])
    {
        // shell sort on keys, ties broken by ties; linked is permuted alongside

        for (int inc = keys.length / 2; inc > 0; inc /= 2)
            for (int first = 0; first < inc; first++)
                insertionPass(keys, ties, inc, first, ascending, linked);
    }

    /**
     * Moves each element back one gap at a time, by swapping, while it belongs before its
     * neighbour, so the indexes first, first + inc, first + 2*inc and so on end up in order.
     */
    private static void insertionPass(int keys[], int ties[], int inc, int first, boolean ascending, int linked[])
    {
        // one gapped insertion sort pass starting at first (for sortPairs)

        for (int k = first + inc; k < keys.length; k += inc)
        {
            int j = k;
            // The tie array decides the order of equal keys only when it is given; without it,
            // equal keys are never swapped.
            while (j >= inc && (
                    ascending ? keys[j] < keys[j - inc] || ties != null && keys[j] == keys[j - inc] && ties[j] < ties[j - inc] :
                         keys[j] > keys[j - inc] || ties != null && keys[j] == keys[j - inc] && ties[j] > ties[j - inc]))
            {
                int temp = keys[j];
                keys[j] = keys[j - inc];
                keys[j - inc] = temp;

                if (linked != null)
                {
                    temp = linked[j];
                    linked[j] = linked[j - inc];
                    linked[j - inc] = temp;
                }

                if (ties != null)
                {
                    temp = ties[j];
                    ties[j] = ties[j - inc];
                    ties[j - inc] = temp;
                }

                j -= inc;
            }
        }
    }

    /**
     * Text for a stage type, shown on the stage intro screen; any value other than 0 to 3 gives an
     * empty string.
     */
    public static final String getShotText(int level)
    {
    	switch (level)
    	{
    	case 0:
    		return "" + Strings.get(345) + "";

    	case 1:
    		return "" + Strings.get(346) + "";

    	case 2:
    		return "" + Strings.get(347) + "";

    	case 3:
    		return "" + Strings.get(348) + "";
    	}

    	return "";
    }

    /**
     * Title text for a level's intro and payout screens; levels other than 0 and 1 get an empty
     * string.
     */
    public static final String getPhaseText(int level)
    {
    	switch(level)
    	{
    		case 0:
    			return "" + Strings.get(349) + "";

    		case 1:
    			return "" + Strings.get(350) + "";
    	}

    	return "";
    }

    /**
     * Body text for a level's intro screen, passed to showMessage with getPhaseText as the title.
     */
    public static final String getRuleText(int level)
    {
    	switch(level)
    	{
    		case 0:
    			return "" + Strings.get(351) + "";

    		case 1:
    			return "" + Strings.get(352) + "";
    	}

    	return "";
    }

    /**
     * Label for a bonus-stage replay index, as used by showStatsScreen; indexes outside 0 to 9
     * give an empty string.
     */
    public static final String getBallLabel(int ball)
    {
    	switch(ball)
    	{
	        case 0:return "" + Strings.get(313) + "";
	        case 1:return "" + Strings.get(314) + "";
	        case 2:return "" + Strings.get(315) + "";
	        case 3:return "" + Strings.get(316) + "";
	        case 4:return "" + Strings.get(317) + "";
	        case 5:return "" + Strings.get(318) + "";
	        case 6:return "" + Strings.get(319) + "";
	        case 7:return "" + Strings.get(320) + "";
	        case 8:return "" + Strings.get(321) + "";
	        case 9:return "" + Strings.get(322) + "";
    	}

    	return "";
    }

    /**
     * Second text for each replay index, read by getCurrentColourName.
     */
    public static final String getColourName(int ball)
    {
        switch(ball)
        {
        	case 0:return "" + Strings.get(323) + "";
        	case 1:return "" + Strings.get(324) + "";
        	case 2:return "" + Strings.get(325) + "";
            case 3:return "" + Strings.get(326) + "";
            case 4:return "" + Strings.get(327) + "";
            case 5:return "" + Strings.get(328) + "";
            case 6:return "" + Strings.get(329) + "";
            case 7:return "" + Strings.get(330) + "";
            case 8:return "" + Strings.get(331) + "";
            case 9:return "" + Strings.get(332) + "";
    	}

    	return "";
    }

    public static final boolean isCheatMode() { return false; }


    /**
     * Builds a two-row screen holding the title panel and the main scene, the four-column
     * standings table in resultMenu and the bracket drawer, then lays out the panels. The fonts
     * are taken from FantasyMenu before the bracket drawer is created, so its textOffset uses the
     * body font's line height.
     */
    public RouletteGame()
    {
        super(2);

        setRect(0, 1, -1, 0);
        setRect(1, 1,  1, 0);

        titleFont = FantasyMenu.titleFont;
        font      = FantasyMenu.bodyFont;

        titlePanel = new Panel();
        titlePanel.alignment = 257;

        mainScene = new Scene();
        messagePanel = mainScene.panel;
        messagePanel.alignment = 1;

        indexColumn.alignment = 256;
        nameColumn.alignment  = 256;
        scoreColumn.alignment = 768;
        deltaColumn.alignment = 768;

        // resultMenu holds the four standings columns side by side; showStandingsScreen fills
        // them.
        resultMenu.setRect(0, 4, 1, 0);
        resultMenu.addItem(0, 0, indexColumn, 1, 2);
        resultMenu.addItem(0, 1,  nameColumn, 4, 2);
        resultMenu.addItem(0, 2, deltaColumn, 1, 2);
        resultMenu.addItem(0, 3, scoreColumn, 1, 2);

        // knockout bracket drawn column by column
        creditsScroller = new Scroller()
        {
            public int left = 0,
                       textOffset = font.lineHeight(),
                       top = GameView.toScreenY(70);

            public final int gapY = GameView.toScreenY(30),
                             cellH = GameView.toScreenY(50),
                             colWidth = GameView.toScreenX(90);

            public final void init()
            {
            }

            public final void render(Graphics g)
            {
                // The first render after Display2.needsRedraw is set widens the clip to twice the
                // screen size and clears the flag, so this happens once for each request.
                if (Display2.needsRedraw)
                {
                    g.setClip(0, 0, GameView.screenWidth * 2, GameView.screenHeight * 2);
                    Display2.needsRedraw = false;
                }

                // The column count comes from rowCounts, so every round of the stage gets a column
                // even before it has been played.
                int columns = rowCounts[levelIndex][scoreStage],
                    showResults = phase == 5 ? 1 : 0;

                for (int c = 0; c < columns; c++)
                {
                    int rows = historyA[c].length;

                    int x = left + colWidth * c;

                    for (int r = 0; r < rows; r++)
                    {
                        // First-column boxes are cellH tall and start every cellH + gapY. Boxes in
                        // later columns are cellH + gapY tall, start half a box lower and repeat
                        // every two first-column boxes, so each one spans from the middle of one
                        // feeding box to the middle of the next. With cellH 50 and gapY 30 before
                        // scaling, box 0 of column 1 runs from 25 to 105 below top, joining the
                        // middles of boxes 0 and 1 of column 0.
                        int height = c == 0 ? cellH : cellH + gapY,

                            y = (c == 0 ? top : top + cellH / 2) + (height + (c == 0 ? gapY : cellH + gapY)) * r;

                        // Each box is drawn as its top, bottom and right edges, leaving the left
                        // side open.
                        ShapeRenderer.setColor(g, 0xffffff);
                        g.drawLine(x, y, x + colWidth, y);
                        g.drawLine(x, y + height, x + colWidth, y + height);
                        g.drawLine(x + colWidth, y, x + colWidth, y + height);

                        // Names appear only for rounds already reached. Scores are added in phase
                        // 5, after recordResults has filled historyB.
                        if (c <= turnIndex)
                        {
                            int p0 = historyA[c][r][0],
                                p1 = historyA[c][r][1];

                            if (showResults != 0)
                            {
                                int s0 = historyB[c][r][0],
                                    s1 = historyB[c][r][1];

                                font.drawText(g,
                                        PlayerMenu.shortNames[p0] + ":" + s0, x +
                                        1, y - textOffset, GameScreen.fontSet);

                                font.drawText(g,
                                        PlayerMenu.shortNames[p1] + ":" + s1, x +
                                        1, y + height - textOffset, GameScreen.fontSet);
                            }
                            else
                            {
                                font.drawText(g, PlayerMenu.shortNames[p0], x +
                                   1, y - textOffset, GameScreen.fontSet);

                                font.drawText(g, PlayerMenu.shortNames[p1], x +
                                   1, y + height - textOffset, GameScreen.fontSet);
                            }
                        }
                    }
                }
            }
        };
        creditsScroller.init();

        layoutPanels();
    }

    /**
     * Starts a new career at level 0, stage 0, round 0 with no winnings, in phase 1. Setting
     * shownPhase to -1 makes the next setPhase a first showing, so it neither restores winnings
     * nor skips work; readState calls this before loading.
     */
    public static final void resetGame()
    {
        ready = false;

        levelIndex = 0;
        turnIndex = 0;
        scoreStage = 0;

        totalWinnings = 0;

        started = true;

        extraFlag = 0;

        shownPhase = -1;

        phase = 1;
    }

    /**
     * Each of these four getters maps turnIndex through ballOrder first, so turn 0 reads entry 2
     * of the target table.
     */
    public static final String getReplayFile()
    {
        int kk = ballOrder[turnIndex];

        return replayFiles[kk];
    }

    public static final int getReplayLength()
    {
        int kk = ballOrder[turnIndex];

        return replayLengths[kk];
    }

    public static final String getCurrentBallLabel()
    {
        int kk = ballOrder[turnIndex];

        return getBallLabel(kk);
    }

    public static final String getCurrentColourName()
    {
        int kk = ballOrder[turnIndex];

        return getColourName(kk);
    }

    /**
     * Builds a sentence from the round label and the full names of GameState.player and
     * GameState.opponent, stores it in resultText and returns it.
     */
    public static final String buildRoundSummary()
    {
       resultText =
               "" + Strings.get(333) + " " + buildTurnLabel()
               + " " + Strings.get(334) + " " + PlayerMenu.fullNames[GameState.player] +
           " " + Strings.get(335) + " " + PlayerMenu.fullNames[GameState.opponent] + ".\n";

       return resultText;
    }

    /**
     * Picks one of two texts by result and appends both score values from GameScreen.pixelOffset,
     * separated by " : ".
     */
    public static final String buildTurnText(boolean result)
    {
       if (result)
       {
            resultText = PlayerMenu.fullNames[GameState.player] + " " + Strings.get(336) + " " + GameScreen.pixelOffset[0] +
                       " : " + GameScreen.pixelOffset[1];
       }
       else
       {
            resultText = PlayerMenu.fullNames[GameState.player] + " " + Strings.get(337) + " " + GameScreen.pixelOffset[0] +
                       " : " + GameScreen.pixelOffset[1];
       }

       return resultText;
    }

    public static final String buildResultText()
    {
    	// builds the text saying whether the match was won, lost or drawn

       int total = GameScreen.pixelOffset[0] + GameScreen.pixelOffset[1];

       // The number shown is the sum of both scores plus one, so scores of 1 and 1 show 3;
       // GameScreen.playerCount follows it.
       resultText = "" + Strings.get(338) + " " + (total + 1) + " "
               + Strings.get(339) + " " + GameScreen.playerCount + ".\n";

       // When both scores are zero the text ends with its own line. Otherwise the side with more
       // points is named with its score first, and equal non-zero scores get a third line.
       if (total > 0)
       {
           if (GameScreen.pixelOffset[0] > GameScreen.pixelOffset[1])
           {
               // The joining word depends on whether the leader has more than one point, so 2:0
               // uses one text and 1:0 the other.
               String s =
                       (GameScreen.pixelOffset[0] > 1 ? (" " + Strings.get(342) + " ") :
                   (" " + Strings.get(341) + " "));

               resultText = resultText + PlayerMenu.fullNames[GameState.player] + " " + Strings.get(340) + " " + GameScreen.pixelOffset[0] + s +
                       GameScreen.pixelOffset[1] + ".\n";
           }
           else if (GameScreen.pixelOffset[0] < GameScreen.pixelOffset[1])
           {
               String s =
                       (GameScreen.pixelOffset[1] > 1 ? " " + Strings.get(342) + " " :
                   (" " + Strings.get(341) + " "));

               resultText = resultText + PlayerMenu.fullNames[GameState.opponent] + " " + Strings.get(340) + " " + GameScreen.pixelOffset[1] + s +
                       GameScreen.pixelOffset[0] + ".\n";
           }
           else
           {
               resultText = resultText + "" + Strings.get(343) + "";
           }
       }
       else
       {
           resultText = resultText + "" + Strings.get(344) + "";
       }

       return resultText;
    }

    /**
     * Sound mode for each phase: 3 on the loss screen (phase 9), 2 on the win screen (phase 10),
     * and 1 otherwise.
     */
    public final int getSoundMode()
    {
        int sound = 1;

        if (phase == 9) sound = 3;
        else if (phase == 10) sound = 2;

        return sound;
    }

    /**
     * Restarts the music only when the wanted mode differs from the one playing, so moving between
     * ordinary phases does not restart it.
     */
    public final void updateSound()
    {
        int sound = getSoundMode();

        if (Sound.getMode() != sound) Sound.play(0, sound, true, 0, 100);
    }

    /**
     * Rebuilds the current phase's screen before the base class shows it. If shownPhase already
     * equals phase, setPhase treats this as a repeat and restores winnings instead of adding them
     * again; after resetGame or beginWithFlag, shownPhase is -1 and the screen is built as new.
     */
    public final void onShow()
    {
        setPhase(phase);

        updateSound();

        layout();

        super.onShow();

        FantasyMenu.placeItem(titlePanel, 20, 500, 200);
        FantasyMenu.placeItem(mainScene, 17, 100, 500);

        // render draws nothing until this is set.
        menuVisible = true;
    }

    /**
     * menuVisible is cleared first so render stops drawing; every panel is then emptied so no text
     * from this screen remains.
     */
    public final void onHide()
    {
        menuVisible = false;

        ((FantasyMenu)MainMenu.instance).loadBackground("/menu_bg.png");

        titlePanel.clear();
        messagePanel.clear();

        indexColumn.clear();
        nameColumn.clear();
        deltaColumn.clear();
        scoreColumn.clear();

        super.onHide();
    }

    public final void layout() { super.layout(); }

    /**
     * Sets phase 4, the prize screen for a finished match, without building it. onShow later calls
     * setPhase(4), which counts as a first showing because shownPhase is reset here.
     */
    public static final void beginWithFlag(int flag) { phase = 4; extraFlag = flag; shownPhase = -1; }

    /**
     * Input is handled after the base tick, and text typing advances only on a league results
     * screen.
     */
    public final void tick()
    {
        super.tick();

        handleInput();

        if (phase == 5 && isSimpleStage()) animateText();
    }

    public final void render(Graphics g)
    {
        if (!menuVisible) return;

        super.render(g);
    }

    public static final int getRoundSize()
    {
    	// number of rounds in the current stage

        if (isSimpleStage())
        {
            // In a league with rowCounts at -1, an even number of players plays length - 1 rounds
            // and an odd number plays length rounds, with one player resting each round; 10
            // players give 9 rounds and 5 give 5. Every other stage reads rowCounts directly.
            if (rowCounts[levelIndex][scoreStage] == -1)
            {
                if ((groupLengths[levelIndex][scoreStage] & 0x00000001) == 0)
                    return groupLengths[levelIndex][scoreStage] - 1;
                return groupLengths[levelIndex][scoreStage];
            }

            return rowCounts[levelIndex][scoreStage];
        }

        return rowCounts[levelIndex][scoreStage];
    }

    public final int getPlayerCount() { return playerCounts[levelIndex]; }

    /**
     * Loads MainMenu.pendingLevel and clears started before showing the menu.
     */
    private void exitLevel()
    {
        GameApp.loadResource(MainMenu.pendingLevel);

        started = false;

        GameApp.showMenu();
    }

    /**
     * Called after the last round of a stage. If the human qualified (hasRoundsLeft), the last
     * stage leads to the payout screen (phase 8) and any earlier stage to the next stage's intro
     * (phase 2); otherwise the career ends on the loss screen (phase 9). Level 0 has two stages,
     * so finishing stage 0 in the top 4 moves on to stage 1.
     */
    private void advanceStage()
    {
    	// moves on to the next stage of the level

        if (hasRoundsLeft())
        {
            if (scoreStage == getPlayerCount() - 1)
            {
                setPhase(8);
                return;
            }

            scoreStage++;

            setPhase(2);

            return;
        }

        setPhase(9);
    }

    private void advanceTurn()
    {
    	// moves on to the next round

        if (canAdvanceTurn())
        {
            // On the last round of a stage that is not the last stage, the stage-end screen (phase
            // 7) comes first and its key press calls advanceStage; in the last stage advanceStage
            // runs at once. Any other round leads to the next round screen (phase 3).
            if (turnIndex == getRoundSize() - 1)
            {
                if (scoreStage < getPlayerCount() - 1)
                {
                    setPhase(7);
                    return;
                }

                advanceStage();

                return;
            }

            turnIndex++;

            setPhase(3);

            return;
        }

        // canAdvanceTurn fails only in a knockout with extraFlag set, which ends the career here.
        setPhase(9);
    }

    /**
     * Acts only on key presses read this frame. Each phase reacts to next; only the level intro
     * (phase 1) uses cancel, to leave.
     */
    public final void handleInput()
    {
       boolean next = Screen.isPressed(32784),
                cancel = Screen.isPressed(65536);
       switch (phase)
       {
            case 0:

                return;

            case 1:

                // From the level intro, the bonus stage goes straight to its first round screen,
                // skipping the stage intro.
                if (next)
                {
                    if (isBonusStage())
                    {
                        setPhase(3);

                        return;
                    }

                    setPhase(2);

                    return;
                }
                else if (cancel)
                {
                    exitLevel();

                    return;
                }

            break;

            case 2:

                if (next)
                {
                    setPhase(3);

                    return;
                }

            break;

            case 3:

                // The round screen starts the human's match; startRound itself moves on to the
                // results when the human has no match this round.
                if (next)
                {
                    startRound();

                    return;
                }

            break;

            case 4:

                // After a match the bonus stage has no results or standings screens, so the same
                // round advance as advanceTurn runs here inline; other stages show their results
                // (phase 5).
                if (next)
                {
                    if (isBonusStage())
                    {
                        if (canAdvanceTurn())
                        {
                            if (turnIndex == getRoundSize() - 1)
                            {
                                if (scoreStage < getPlayerCount() - 1)
                                {
                                    setPhase(7);

                                    return;
                                }

                                advanceStage();

                                return;
                            }

                            turnIndex++;

                            setPhase(3);

                            return;
                        }

                        setPhase(9);

                        return;
                    }

                    setPhase(5);

                    return;
                }

            break;

            case 5:

                if (next)
                {
                    // The first press while text is still typing only completes the text. A second
                    // press moves on: to the standings (phase 6) in a league, or straight to the
                    // next round in a knockout.
                    if (isTextDone() == false)
                    {
                        skipText();

                        return;
                    }

                    if (isSimpleStage()) { setPhase(6); return; }

                    advanceTurn();

                    return;
                }

            break;

            case 6:

                if (next)
                {
                    advanceTurn();

                    return;
                }

            break;

            case 7:

                if (next)
                {
                    advanceStage();

                    return;
                }

            break;

            case 8:

                if (next)
                {
                    // After the last stage only first place wins: level 0 then goes to the win
                    // screen (phase 10) and later levels return to the menu; any other place ends
                    // on the loss screen.
                    if (isFirstSlotFree())
                    {
                        if (levelIndex == 0) { setPhase(10); return; }

                        exitLevel();

                        return;
                    }

                    setPhase(9);

                    return;
                }

            break;

            case 9:

                if (next)
                {
                    exitLevel();

                    return;
                }

            break;

            case 10:

                if (next)
                {
                    // Same as exitLevel, except that the game state is set to
                    // MainMenu.placeholderBlock instead of showing the menu.
                    GameApp.loadResource(MainMenu.pendingLevel);

                    started = false;

                    GameApp.setGameState(MainMenu.placeholderBlock);
                }

            break;

            case 11:

                // Phase 11 starts the match directly; setPhase builds no screen for it.
                if (next)
                {
                    startRound();

                    return;
                }

            break;

            default:

            break;
       }
    }

    private void setPhase(int level)
    {
    	// switches to the given phase and builds its screen

        int previous = phase;

        phase = level;

        // Showing the same phase again rebuilds its screen from the winnings it started with.
        boolean again = level == shownPhase;
        // If 3000 had been won before phase 4 first added 2000, a rebuild of phase 4 resets
        // totalWinnings to 3000 and showCashScreen adds 2000 again, so the total reads 5000 both
        // times.
        if (again) totalWinnings = winningsBefore; else winningsBefore = totalWinnings;
        shownPhase = level;

        switch (level)
        {
            case 1:

                // Entering the level intro restarts the stage count.
                showMessage(getPhaseText(levelIndex), getRuleText(levelIndex), 3);

                scoreStage = 0;

            break;

            case 2:
            {
                // The bonus stage allocates no tables, so players are drawn here only for league
                // and knockout stages; every stage starts again at round 0.
                if (!isBonusStage()) prepareStage();

                int type = stepTypes[levelIndex][scoreStage];

                showMessage(
                    "" + Strings.get(354) + " " + (scoreStage + 1), getShotText(type), 2);

                turnIndex = 0;

            break;
            }

            case 3:

                if (!isBonusStage())
                {
                    // Pairings are made only when arriving from another phase, so showing the
                    // round screen again (from onShow, or from a save that resumes in phase 3)
                    // keeps the saved pairs instead of drawing new ones.
                    if (previous != 3)
                    {
                        shrinkOrder();

                        if (isSimpleStage()) pairRotated();
                        else pairGreedy();
                    }

                    showRoundScreen();
                }
                else showStatsScreen();

                // The career is saved at every round screen.
                GameApp.saveCurrentGame();

            break;

            case 4:

                if (isBonusStage()) showTimedScreen();
                else showCashScreen();

            break;

            case 5:

                // Results are simulated and the table sorted only on the first showing, so a
                // rebuild shows the same results.
                if (!again)
                {
                    recordResults();

                    sortSlots();
                }

                showCreditsScreen();

            break;

            case 6:

                showStandingsScreen();

            break;

            case 7:

                // The table is sorted again so the qualifiers listed on the stage-end screen are
                // the top of the table.
                if (!isBonusStage()) sortSlots();

                showBonusScreen();

            break;

            case 8:

                showPayoutScreen();

            break;

            case 9:

                showLossScreen();

            break;

            case 10:

                showWinScreen();

            break;

            default:

            break;
       }

       updateSound();
    }

    /**
     * Adds "/count" to the round label in league and bonus stages, so turnIndex 2 of 9 rounds ends
     * in "3/9"; knockout rounds keep the plain label.
     */
    private static String buildTitle()
    {
       roundLabel = buildTurnLabel();

       int count = getRoundSize();

       if (isSimpleStage() || isBonusStage())
          roundLabel = roundLabel + "/" + count;

       return roundLabel;
    }

    /**
     * Knockout rounds use one text for the last round, another for the round before it, and a
     * numbered label otherwise; league and bonus rounds are always numbered from 1.
     */
    private static String buildTurnLabel()
    {
       int count = getRoundSize();

       if (isSimpleStage() || isBonusStage())
            roundLabel = "" + Strings.get(353) + " " + (turnIndex + 1);
       else if (turnIndex == count - 1) roundLabel = "" + Strings.get(135) + "";
       else if (turnIndex == count - 2) roundLabel = "" + Strings.get(134) + "";
       else roundLabel = "" + Strings.get(353) + " " + (turnIndex + 1);

       return roundLabel;
    }

    /**
     * Sizes the title panel to its text and places the title and the scene in rows 0 and 1; in
     * phase 5 the scene is first made shorter by 64 scaled units.
     */
    private void layoutPanels()
    {
        titlePanel.layout();
        titlePanel.bounds.height = titlePanel.contents.height;
        titlePanel.alignment = 257;

        messagePanel.alignment = 3;

        if (phase == 5)
        {
            mainScene.bounds.height -= GameView.toScreenY(64);
        }

        mainScene.layout();

        addItem(0, 0, titlePanel, -1, 0);
        addItem(1, 0, mainScene,   1, 0);
    }

    /**
     * Shows a title and a message, the message starting on a new line, and stores skipAction in
     * FantasyMenu.screenState.
     */
    private void showMessage(String title, String message, int skipAction)
    {
        titlePanel.clear();
        titlePanel.alignment = 257;
        titlePanel.setText(titleFont, title);

        messagePanel.clear();
        messagePanel.alignment = 3;
        messagePanel.setText(font, "\n" + message);

        mainScene.layout();

        addItem(0, 0, titlePanel, 1, 3);
        addItem(1, 0, mainScene, 3, 0);

        layout();

        ((FantasyMenu)MainMenu.instance).screenState = skipAction;
    }

    private int findSlotIndex(int ball)
    {
       // position of a ball in ballNumbers, or -1

       for (int k = 0; k < ballNumbers.length; k++)
       {
            if (ballNumbers[k] == ball) return k;
       }

       return -1;
    }

    private int countFreeSlots(int group)
    {
    	// counts the unused players of a group

        int count = 0,
            first = PlayerMenu.groupStart[group],
            last = PlayerMenu.groupEnd[group];

        // Group k covers player ids groupStart[k] to groupEnd[k] inclusive, one bit each in
        // usedMask.
        for (int k = first; k <= last; k++)
        {
            if ((usedMask & 1L << k) == 0L) count++;
        }

        return count;
    }

    /**
     * Loads the wanted number of draws for each group, each cut down to the free players in that
     * group, so a group is asked for at most as many players as it had free. With clear set, every
     * player counts as free again.
     */
    private void resetDraws(int counts[], boolean clear)
    {
        if (clear) usedMask = 0L;

        for (int k = 0; k < 6; k++)
        {
            remainingDraws[k] = counts[k];

            int count = countFreeSlots(k);

            if (count < remainingDraws[k])
                remainingDraws[k] = count;
        }
    }

    private int pickDraw()
    {
    	// picks a group with draws left, starting from a random one

        int start = GameState.randomBetween(0, 5);

        // Scans the six groups in a circle from the random start, so draws spread across the
        // groups that still have some; returns -1 when all draws are spent.
        for (int k = 0; k < 6; k++)
        {
            int idx = (start + k) % 6;

            if (remainingDraws[idx] > 0)
            {
                remainingDraws[idx]--;

                return idx;
            }
        }

        return -1;
    }

    private int claimBit(int group)
    {
    	// takes the first unused player of a group

        int first = PlayerMenu.groupStart[group],
            last = PlayerMenu.groupEnd[group],
            count = last - first + 1;

        for (int k = 0; k < count; k++)
        {
            // k never reaches count, so this scans upward from the group's first id and takes the
            // lowest free one.
            int bit = k % count + first;

            if ((usedMask & 1L << bit) == 0L)
            {
                usedMask |= 1L << bit;

                return bit;
            }
        }

        return 1;
    }

    /**
     * League stages are types 0 and 1.
     */
    private static boolean isSimpleStage() { return stepTypes[levelIndex][scoreStage] == 0 || stepTypes[levelIndex][scoreStage] == 1; }

    public static final boolean isBonusStage() { return stepTypes[levelIndex][scoreStage] == 3; }

    private void prepareStage()
    {
    	// chooses the players of the current stage and allocates its tables

        int size = groupLengths[levelIndex][scoreStage],
            a[] = new int[size];

        // Stage 0 puts the human (id 0) first and fills the other places by draws, keeping the
        // draw order in slots for pairRotated. Level 0 asks group 0 for up to 10 players, so the 9
        // other places come from group 0 while it has free players.
        if (scoreStage == 0)
        {
            slots = new int[size];

            resetDraws(startValues[levelIndex][scoreStage], true);

            a[0] = 0; slots[0] = 0;

            for (int k = 1; k < size; k++)
            {
                a[k] = claimBit(pickDraw());
                slots[k] = a[k];
            }
        }
        else
        {
            // Later stages keep the top slotCount players of the previous table, which sortSlots
            // left first in ballNumbers, and draw new players only for extra places. usedMask is
            // kept, so nobody already drawn is drawn again; level 0's second stage needs 4 players
            // and keeps 4, so no draw happens.
            slots = null;

            int slotCount = groupSizes[levelIndex][scoreStage - 1];

            if (size > slotCount)
            {
                for (int k = 0; k < slotCount; k++)
                    a[k] = ballNumbers[k];

                resetDraws(startValues[levelIndex][scoreStage], false);

                for (int k = slotCount; k < size; k++)
                    a[k] = claimBit(pickDraw());
            }
            else
            {
                for (int k = 0; k < size; k++)
                    a[k] = ballNumbers[k];
            }
        }

        ballNumbers = a;
        scores = new int[size];

        // League stages track game difference and opponents already met. Knockouts get a bracket
        // instead, with one row per round and half as many matches in each row: 4 players give 2
        // matches, then 1.
        if (isSimpleStage())
        {
            netWins = new int[size];
            pairMasks = new long[16];
            return;
        }

        pairMasks = null;
        netWins = null;

        int rows = rowCounts[levelIndex][scoreStage];

        historyA = new int[rows][][];
        historyB = new int[rows][][];

        for (int k = 0; k < rows; k++)
        {
            int itemCount = groupLengths[levelIndex][scoreStage] >> (k + 1);

            historyA[k] = new int[itemCount][2];
            historyB[k] = new int[itemCount][2];
        }
    }

    private void shrinkOrder()
    {
    	// keeps only the players still in the knockout

        if (isSimpleStage()) return;

        if (turnIndex == 0) return;

        // After round r only groupLengths >> r players remain, and they are the first entries
        // because sortSlots put the winners first; 4 players keep 2 for round 1. Scores restart at
        // zero for the new round.
        int size = groupLengths[levelIndex][scoreStage] >> turnIndex,
            a[] = new int[size];

        for (int k = 0; k < size; k++) a[k] = ballNumbers[k];

        ballNumbers = a;

        scores = new int[size];
    }

    /**
     * Sorts by score, highest first. Leagues break ties by game difference, while knockouts leave
     * tied entries where the sort places them. ballNumbers moves along, so it stays in standings
     * order.
     */
    private void sortSlots()
    {
        if (isSimpleStage()) sortPairs(scores, netWins, false, ballNumbers);
        else sortPairs(scores, null, false, ballNumbers);
    }

    private int pickPartner(long used, long excluded)
    {
    	// random player not yet used and not excluded, or -1

        int idx = GameState.randomBetween(0, ballNumbers.length - 1);

        // Starts at a random position and wraps around, returning the first eligible player after
        // it.
        for (int k = 0; k < ballNumbers.length; k++)
        {
            int ball = ballNumbers[(k + idx) % ballNumbers.length];

            if ((used & 1L << ball) == 0L && (excluded & 1L << ball) == 0L)
                return ball;
        }

        return -1;
    }

    private void pairRotated()
    {
    	// round-robin pairing for the current round

        int half_count = ballNumbers.length / 2;

        pairs = new int[half_count][2];

        // With an odd count, every pair in a round sums to twice the round number modulo n, so
        // slot round has no partner and rests; with 5 players, round 0 pairs 4-1 and 3-2 and slot
        // 0 rests. With an even count, the last slot stays fixed and meets a different player each
        // round while the others rotate on a circle of n - 1. For 10 players, round 0 pairs 0-9,
        // 8-1, 7-2, 6-3, 5-4 and round 1 pairs 8-9, 7-0, 6-1, 5-2, 4-3.
        int odd = ballNumbers.length % 2 == 1 ? 1 : 0,
            round = turnIndex;

        for (int k = 0; k < half_count; k++)
        {
            int x, y;

            if (odd != 0)
            {
                x = (round + (ballNumbers.length - k - 1)) % ballNumbers.length;
                y = (round + (k + 1)) % ballNumbers.length;
            }
            else if (k == 0)
            {
                int v = round == 0 ? 0 : round + 1;

                x = (ballNumbers.length - v) % ballNumbers.length;
                y = ballNumbers.length - 1;
            } else {
                int v = ballNumbers.length - round - 1;

                x = ((ballNumbers.length - 1) + (v - k)) % (ballNumbers.length - 1);
                y = (v + k) % (ballNumbers.length - 1);
            }

            // Slot positions become player ids through slots, which keeps the stage-0 draw order
            // after ballNumbers is re-sorted.
            pairs[k][0] = slots[x];
            pairs[k][1] = slots[y];
        }
    }

    private void pairGreedy()
    {
    	// pairs each unpaired player with a random free partner

        int half_count = ballNumbers.length / 2;

        pairs = new int[half_count][2];

        int c = 0;

        long u = 0L;

        // Walks the players in standings order. Each one not yet paired takes a random partner
        // from those still free, and the pair is written both to pairs and to this round's bracket
        // row.
        for (int k = 0; k < ballNumbers.length; k++)
        {
            int ball = ballNumbers[k];

            if ((u & 1L << ball) == 0L)
            {
                // Past opponents are excluded only in a league stage that has pairMasks; in a
                // knockout nothing is excluded.
                long excluded = isSimpleStage() && pairMasks != null ? pairMasks[ball] : 0L;

                long withBall = u | 1L << ball;

                int partner = pickPartner(withBall, excluded);

                u = withBall | 1L << partner;

                historyA[turnIndex][c][0] = ball;
                pairs[c][0] = ball;

                historyA[turnIndex][c][1] = partner;
                pairs[c][1] = partner;

                c++;
            }
        }
    }

    private boolean recordHiscore()
    {
    	// enters the winnings into the hiscore table if good enough

        int slot = getHiscoreSlot();

        // Only the bonus stage has a hiscore table (slot 0). For any other stage the message stays
        // empty, and false tells the caller to add nothing.
        resultMessage = "";

        if (slot == -1) return false;

        if (GameApp.hiscores.isHiscore(slot, totalWinnings))
        {
            // The rank is shown counting from 1, and the entry is stored under player 0's short
            // name.
            int pos = GameApp.hiscores.getRank(slot, totalWinnings) + 1;

            resultMessage = resultMessage + "" + Strings.get(363) + " \u00A3" + totalWinnings + " " + Strings.get(364) + " #" + pos + "\n\n";

            GameApp.hiscores.setRank(slot, totalWinnings, PlayerMenu.shortNames[0]);
        }
        else
        {
            resultMessage = resultMessage + "\n" + Strings.get(363) + " \u00A3" + totalWinnings + " " + Strings.get(365) + ". \n\n";
        }

        return true;
    }

    private int getHiscoreSlot()
    {
        if (isBonusStage())
        {
            return 0;
        }

        return -1;
    }

    /**
     * Win screen: loads its own background, shows the level picture except in the bonus stage, and
     * sets screenState to 2 like the other result screens.
     */
    private void showWinScreen()
    {
        ((FantasyMenu)MainMenu.instance).loadBackground("/winscreen.png");

        titlePanel.clear();

        if (!isBonusStage()) { titlePanel.setImage(picture, levelIndex); }

        titlePanel.setText(FantasyMenu.titleFont, "\n" + Strings.get(355) + "");

        messagePanel.clear();
        messagePanel.setText(FantasyMenu.bodyFont, "\n\n" + Strings.get(359) + "\n\n");

        layoutPanels();

        layout();

        ((FantasyMenu)MainMenu.instance).screenState = 2;
    }

    /**
     * Loss screen; in the bonus stage it also records the winnings as a hiscore and shows that
     * message.
     */
    private void showLossScreen()
    {
        titlePanel.clear();

        if (!isBonusStage()) { titlePanel.setImage(picture, levelIndex); }

        titlePanel.setText(FantasyMenu.titleFont, "\n" + Strings.get(356) + "");

        messagePanel.clear();
        messagePanel.setText(FantasyMenu.bodyFont, "\n\n" + Strings.get(357) + "\n\n");

        if (recordHiscore()) messagePanel.setText(FantasyMenu.bodyFont, resultMessage);

        layoutPanels();

        layout();

        ((FantasyMenu)MainMenu.instance).screenState = 2;
    }

    /**
     * Runs after the last stage. It adds that stage's bonusMoney, shows the new total and records
     * a hiscore in the bonus stage. When pixelOffset[0] is above pixelOffset[1] and
     * MainMenu.claimFlag(0, 0) returns true, it adds two lines naming player 0. With 12000 already
     * won, level 0's last stage adds 10000 and the screen shows 22000.
     */
    private void showPayoutScreen()
    {
        titlePanel.clear();

        if (!isBonusStage()) { titlePanel.setImage(picture, levelIndex); }

        titlePanel.setText(FantasyMenu.titleFont, "\n" + Strings.get(358) + "");

        messagePanel.clear();
        messagePanel.setText(FantasyMenu.bodyFont, "" + Strings.get(366) + ":\n");
        messagePanel.setText(FantasyMenu.titleFont, getPhaseText(levelIndex) + "\n\n");

        messagePanel.setText(FantasyMenu.bodyFont, "" + Strings.get(382) + ": \u00A3" + (bonusMoney[levelIndex][scoreStage]) + "\n");

        // This adds to totalWinnings, so a rebuild of phase 8 relies on setPhase restoring the
        // earlier total.
        totalWinnings += bonusMoney[levelIndex][scoreStage];

        messagePanel.setText(FantasyMenu.bodyFont, "" + Strings.get(377) + ": \u00A3" + (totalWinnings) + "\n\n");

        if (recordHiscore())
        {
            messagePanel.setText(FantasyMenu.bodyFont, resultMessage);
        }

        if (GameScreen.pixelOffset[0] > GameScreen.pixelOffset[1] && MainMenu.claimFlag(0, 0))
        {
            messagePanel.setText(FantasyMenu.bodyFont, "\n" + Strings.get(367) + " " + PlayerMenu.fullNames[0] + ".\n");
            messagePanel.setText(FantasyMenu.bodyFont, "" + Strings.get(368) + "\n");
        }

        layoutPanels();

        layout();

        ((FantasyMenu)MainMenu.instance).screenState = 2;
    }

    private void showRoundScreen()
    {
    	// shows the pairings of the coming round

        titlePanel.clear();
        titlePanel.setImage(picture, levelIndex);
        titlePanel.setText(FantasyMenu.titleFont, "\n" + buildTitle());
        titlePanel.layout();
        titlePanel.bounds.height = titlePanel.contents.height;

        addItem(0, 0, titlePanel, 1, 0);

        // With more than one pairing, a league shows the scrolling list and a knockout shows the
        // bracket; a single pairing always shows the bracket. The list is built in both cases.
        if (pairs.length > 1)
        {
            Scroller scroller;

            // list of pairings that scrolls up and down when it does not fit
            (scroller = new Scroller()
            {
                public AlignedLabel leftLabels[];
                public AlignedLabel rightLabels[];
                public Label title;
                public int contentHeight = 0,
                           rowGap = GameView.toScreenY(6),
                           topMargin = GameView.toScreenY(16),
                           scrollPos = 0;
                public boolean up = true;

                // Lays out one row per pairing: the left name ends, and the right name starts,
                // half the middle label's width from the centre, and each row is as tall as its
                // taller name plus rowGap. The view is then cut to two thirds of its height, and
                // contentHeight keeps a topMargin above and below the rows.
                public final void init()
                {
                    int ypos = topMargin;

                    leftLabels = new AlignedLabel[pairs.length];
                    rightLabels = new AlignedLabel[pairs.length];

                    title = new Label(FantasyMenu.labelFont, "" + Strings.get(372) + "");

                    title.bounds.x = (short)((bounds.width - title.bounds.width) / 2);

                    for (int k = 0; k < pairs.length; k++)
                    {
                        int pair[] = pairs[k];

                        leftLabels[k] = new AlignedLabel(3, FantasyMenu.labelFont, PlayerMenu.shortNames[pair[0]]);

                        leftLabels[k].bounds.width = (short)(bounds.width / 2 - title.bounds.width / 2);
                        leftLabels[k].init();
                        leftLabels[k].bounds.x = (short)(bounds.width / 2 - leftLabels[k].bounds.width - title.bounds.width / 2);

                        rightLabels[k] = new AlignedLabel(3, FantasyMenu.labelFont, PlayerMenu.shortNames[pair[1]]);

                        rightLabels[k].bounds.width = (short)(bounds.width / 2 - title.bounds.width / 2);
                        rightLabels[k].init();
                        rightLabels[k].bounds.x = (short)(bounds.width / 2 + title.bounds.width / 2);

                        int height = (leftLabels[k].bounds.height > rightLabels[k].bounds.height ?
                                leftLabels[k].bounds.height : rightLabels[k].bounds.height) + rowGap;

                        leftLabels[k].bounds.y = rightLabels[k].bounds.y = (short)ypos;
                        leftLabels[k].bounds.height = rightLabels[k].bounds.height = (short)height;

                        leftLabels[k].init();
                        rightLabels[k].init();

                        ypos += height;
                    }

                    bounds.height = (short)(bounds.height * 2 / 3);

                    contentHeight = ypos + topMargin;
                }

                public final void render(Graphics g)
                {
                    GameView.pushClip(bounds);

                    // A list taller than the view bounces: scrollPos moves by speedFactor * 16 in
                    // 16.16 fixed point each frame and turns round at either end. A shorter list
                    // is centred by a negative scrollPos, which moves the rows down.
                    if (contentHeight > bounds.height + topMargin)
                    {
                        if (up)
                        {
                            scrollPos += Application.speedFactor * 16;

                            if (scrollPos > (contentHeight - bounds.height) << 16)
                            {
                                scrollPos = (contentHeight - bounds.height) << 16; up = false;
                            }
                        }
                        else
                        {
                            scrollPos -= Application.speedFactor * 16;

                            if (scrollPos < 0) { scrollPos = 0; up = true; }
                        }
                    }
                    else
                    {
                        scrollPos = -((bounds.height - contentHeight) << 16) / 2;
                    }

                    // scrollPos is 16.16 fixed point, rounded towards zero
                    int shift = bounds.y - (scrollPos < 0 ? -(-scrollPos >> 16) : scrollPos >> 16);

                    // Rows are moved by shift only while they are drawn and moved back afterwards,
                    // so their stored y stays relative to the list and the offset is never added
                    // twice.
                    for (int k = 0; k < pairs.length; k++)
                    {
                        leftLabels[k].bounds.y += shift;
                        rightLabels[k].bounds.y += shift;

                        leftLabels[k].render(g);

                        int y = ((leftLabels[k].bounds.height > rightLabels[k].bounds.height ?
                                    leftLabels[k].bounds.height : rightLabels[k].bounds.height) - title.bounds.height) / 2;

                        // The middle label is centred on each row by a temporary shift that is
                        // undone after drawing.
                        title.bounds.y += rightLabels[k].bounds.y + y;
                        title.render(g);
                        title.bounds.y -= rightLabels[k].bounds.y + y;

                        rightLabels[k].render(g);

                        rightLabels[k].bounds.y -= shift;
                        leftLabels[k].bounds.y -= shift;
                    }

                    GameView.popClip();
                }
            }).init();

            messagePanel.clear();

            if (isSimpleStage()) { addItem(1, 0, scroller, 1, 0); }
            else addItem(1, 0, creditsScroller, 1, 0);
        }
        else
        {
            messagePanel.clear();

            addItem(1, 0, creditsScroller, 1, 0);
        }

        layout();

        ((FantasyMenu)MainMenu.instance).screenState = 2;
    }

    private void showCreditsScreen()
    {
    	// shows the results of the round just played

        titlePanel.clear();
        titlePanel.setImage(picture, levelIndex);
        titlePanel.setText(FantasyMenu.titleFont, "\n" + buildTitle());

        messagePanel.clear();

        // In a league the results are collected into pendingText, one block per pairing, and typed
        // out by animateText; a knockout shows the bracket with scores instead.
        if (isSimpleStage())
        {
            final String CR2 = "\n\n";

            pendingText = CR2 + Strings.get(369) + "...\n\n";

            textPos = 0;

            textTimer = 0;

            for (int k = 0; k < pairs.length; k++)
            {
                int pair[] = pairs[k],
                    score[] = pairResults[k];

                // On equal scores the first player of the pair is named as winner and the second
                // as loser, and a different joining text is used.
                String winner = score[0] >= score[1] ? PlayerMenu.fullNames[pair[0]] : PlayerMenu.fullNames[pair[1]],
                       loser = score[0] < score[1] ? PlayerMenu.fullNames[pair[0]] : PlayerMenu.fullNames[pair[1]];

                int high = score[0] >= score[1] ? score[0] : score[1],
                    low = score[0] < score[1] ? score[0] : score[1];

                String s;

                if (score[0] != score[1])
                {
                    s = "" + Strings.get(370) + "";
                }
                else
                {
                    s = "" + Strings.get(371) + "";
                }

                pendingText = pendingText +
                                winner + " " + s + " " + high + ":" + low + " \n" +
                                "     " + Strings.get(372) + " " +
                                loser + CR2;
            }

            pendingText = pendingText + "\n" + Strings.get(373) + ".\n";

            // The whole text is upper-cased before typing.
            pendingText = pendingText.toUpperCase();

            layoutPanels();

            messagePanel.alignment = 0;
        }
        else
        {
            addItem(0, 0, titlePanel, -1, 0);
            addItem(1, 0, creditsScroller, 1, 0);
        }

        layout();

        ((FantasyMenu)MainMenu.instance).screenState = 2;
    }

    /**
     * True only once every character has been stepped through; after skipText, a single
     * animateText step makes this true.
     */
    private boolean isTextDone()
    {
        if (textPos == pendingText.length()) return true;

        return false;
    }

    private void skipText()
    {
    	// jumps to the end of the typed text

        textPos = pendingText.length() - 1;

        // With textPos one short of the end and textTimer at 100, the next animateText step shows
        // the rest of the text at once and brings textPos to the full length.
        textTimer = 100;

        animateText();
    }

    private void animateText()
    {
    	// types out pendingText one character at a time with a blinking cursor

        textTimer += Application.frameDelta;

        // Each step costs 50 units of textTimer, and a newline costs 200, so a line break waits
        // four times as long as a letter. At most one character is added per call.
        if (textPos < pendingText.length() && textTimer > 50)
        {
            // clear and layout would reset the panel's scroll, so it is saved here and put back
            // afterwards.
            int savedScroll = messagePanel.scrollPos;

            if (pendingText.charAt(textPos) == '\n') textTimer -= 200;
            else textTimer -= 50;

            messagePanel.clear();
            messagePanel.setText(FantasyMenu.labelFont, pendingText.substring(0, textPos++));

            // The cursor is drawn on every other step, which makes it blink.
            if (cursorOn) messagePanel.setText(FantasyMenu.labelFont, "_");

            cursorOn = !cursorOn;

            messagePanel.layout();

            messagePanel.scrollPos = savedScroll;
        }

        // While text is still typing, or afterwards until textTimer reaches 2000, the panel
        // scrolls toward its end whenever the text is taller than the visible area.
        if ((textTimer < 2000 || textPos < pendingText.length()) &&
                messagePanel.contents.height > messagePanel.bounds.height - messagePanel.scrollMax)
        {
            messagePanel.scroll(-Application.speedFactor * 32);
        }
    }

    private void showCashScreen()
    {
    	// prize for the match just played

        titlePanel.clear();
        titlePanel.setImage(picture, levelIndex);
        titlePanel.setText(FantasyMenu.titleFont, "\n" + buildTitle());

        int value = GameScreen.pixelOffset[0];

        messagePanel.clear();
        messagePanel.setText(FantasyMenu.bodyFont, "" + Strings.get(374) + ": \u00A3" + totalWinnings + "\n");
        messagePanel.setText(FantasyMenu.bodyFont, "" + Strings.get(390) + ": " + (GameScreen.pixelOffset[0]) + "\n");
        messagePanel.setText(FantasyMenu.bodyFont, "" + Strings.get(375) + ": \u00A3" +
                ((prizes[levelIndex][scoreStage][turnIndex])) + "\n");

        // The prize is the round's rate times the human's score: 1000 per point and a score of 2
        // give 2000, which is then added to totalWinnings.
        int prize = ((prizes[levelIndex][scoreStage][turnIndex]) * value);

        messagePanel.setText(FantasyMenu.bodyFont, "" + Strings.get(379) + ": \u00A3" + prize + "\n\n");

        int amount = prize;

        messagePanel.setText(FantasyMenu.bodyFont, "" + Strings.get(377) + ": \u00A3" + amount + "\n\n");

        totalWinnings += amount;

        messagePanel.setText(FantasyMenu.bodyFont, "" + Strings.get(378) + ": \u00A3" + (totalWinnings) + "\n");

        // When the human outscored the opponent and MainMenu.claimFlag(0, opponent) returns true,
        // two extra lines name the opponent.
        if (GameScreen.pixelOffset[0] > GameScreen.pixelOffset[1] && MainMenu.claimFlag(0, GameState.opponent))
        {
            messagePanel.setText(FantasyMenu.bodyFont, "\n\n" + Strings.get(367) + " " + PlayerMenu.fullNames[GameState.opponent] + ".\n");
            messagePanel.setText(FantasyMenu.bodyFont, "" + Strings.get(368) + "\n");
        }

        layoutPanels();

        layout();

        ((FantasyMenu)MainMenu.instance).screenState = 2;
    }

    /**
     * Prize screen for a bonus round: the rate is paid per whole second of
     * GameState.elapsedMillis, and the result is added to totalWinnings.
     */
    private void showTimedScreen()
    {
        titlePanel.clear();

        titlePanel.setText(FantasyMenu.titleFont, buildTitle());

        int value = GameState.elapsedMillis / 1000;

        messagePanel.clear();
        messagePanel.setText(FantasyMenu.bodyFont, "" + Strings.get(374) + ": \u00A3" + totalWinnings + "\n");
        messagePanel.setText(FantasyMenu.bodyFont, "" + Strings.get(254) + ": " + (value) + "\n");

        messagePanel.setText(FantasyMenu.bodyFont, "" + Strings.get(253) + ": \u00A3" +
                ((prizes[levelIndex][scoreStage][turnIndex])) + "\n");

        // The division drops the remainder: 45300 ms counts as 45 seconds, so a rate of 60 pays
        // 2700.
        int prize = ((prizes[levelIndex][scoreStage][turnIndex]) * value);

        messagePanel.setText(FantasyMenu.bodyFont, "" + Strings.get(379) + ": \u00A3" + prize + "\n\n");

        totalWinnings += prize;

        messagePanel.setText(FantasyMenu.bodyFont, "" + Strings.get(378) + ": \u00A3" + (totalWinnings) + "\n");

        layoutPanels();

        layout();

        ((FantasyMenu)MainMenu.instance).screenState = 2;
    }

    private void showBonusScreen()
    {
    	// end of a stage: bonus if promoted, then the players going through

        titlePanel.clear();
        titlePanel.setImage(picture, levelIndex);

        messagePanel.clear();

        boolean value = hasRoundsLeft();

        if (value)
        {
            titlePanel.setText(FantasyMenu.titleFont, "\n" + Strings.get(380) + "");

            messagePanel.setText(FantasyMenu.bodyFont, "" + Strings.get(382) + ": \u00A3" + (bonusMoney[levelIndex][scoreStage]) + "\n");

            totalWinnings += bonusMoney[levelIndex][scoreStage];

            messagePanel.setText(FantasyMenu.bodyFont, "" + Strings.get(377) + ": \u00A3" + (totalWinnings) + "\n\n");
        }
        else
        {
            titlePanel.setText(FantasyMenu.titleFont, "\n" + Strings.get(381) + "");
        }

        // The listed names are the first groupSizes entries of the sorted table, that is, the
        // players going through.
        int ballCount = groupSizes[levelIndex][scoreStage];

        messagePanel.setText(FantasyMenu.bodyFont,
                "" + Strings.get(383) + " " + ballCount + " " + Strings.get(384) + ": \n\n ");

        for (int k = 0; k < ballCount; k++)
            messagePanel.setText(FantasyMenu.bodyFont, PlayerMenu.fullNames[ballNumbers[k]] + "\n");

        layoutPanels();

        layout();

        ((FantasyMenu)MainMenu.instance).screenState = 2;
    }

    /**
     * Intro for a bonus round: the replay's label, its rate per second, and two fixed rule lines
     * that show the numbers 3 and 10.
     */
    private void showStatsScreen()
    {
        titlePanel.clear();
        titlePanel.setText(FantasyMenu.titleFont, buildTitle());

        messagePanel.clear();

        int kk = ballOrder[turnIndex];

        messagePanel.setText(FantasyMenu.titleFont, getBallLabel(kk) + "\n\n");

        messagePanel.setText(FantasyMenu.bodyFont, "" + Strings.get(253) + ": \u00A3" +
                ((prizes[levelIndex][scoreStage][turnIndex])) + "\n\n");

        messagePanel.setText(FantasyMenu.bodyFont, "" + Strings.get(249) + ": " + Strings.get(250) + " * " + 3 + "\n\n");

        messagePanel.setText(FantasyMenu.bodyFont, "" + Strings.get(251) + ": -" + 10 + "" +
                Strings.get(252) + "\n");

        layoutPanels();

        layout();

        ((FantasyMenu)MainMenu.instance).screenState = 2;
    }

    private void recordResults()
    {
    	// plays out the computer matches and updates scores

        pairResults = new int[pairs.length][2];

        // needed is a majority of the match length: 5 games need 3 wins, 2 games need 2.
        int games = thresholds[levelIndex][scoreStage][turnIndex];

        int needed = games / 2 + 1;

        for (int k = 0; k < pairs.length; k++)
        {
            int pair[] = pairs[k],
                result[] = pairResults[k];

            // Each pairing marks both players as having met, for later pairGreedy calls in this
            // league.
            if (pairMasks != null)
            {
                pairMasks[pair[0]] |= 1L << pair[1];
                pairMasks[pair[1]] |= 1L << pair[0];
            }

            if (pair[0] != 0 && pair[1] != 0)
            {
                // Computer matches are simulated game by game. Each game is seven draws of
                // randomBetween(0, rating) per side; the first side takes a draw on a higher or
                // equal value, and the side with more draws takes the game. Seven draws cannot
                // split evenly, so every game has a winner, and the match stops once either side
                // reaches needed.
                int ratingA = PlayerMenu.scaledValue(pair[0], 4, 2),
                    ratingB = PlayerMenu.scaledValue(pair[1], 4, 2);

                for (int stage = 0; stage < games; stage++)
                {
                    int winsA = 0,
                        winsB = 0;

                    for (int i = 0; i < 7; i++)
                    {
                        if (GameState.randomBetween(0, ratingA) >= GameState.randomBetween(0, ratingB))
                            winsA++;
                        else
                            winsB++;
                    }

                    if (winsA > winsB)
                    {
                        result[0]++;
                    }
                    else if (winsB > winsA)
                    {
                        result[1]++;
                    }

                    if (result[0] >= needed || result[1] >= needed)
                        break;
                }
            }
            else
            {
                // player 0 is the human, whose result comes from the match just played
                result[0] = 0 == pair[0] ? GameScreen.pixelOffset[0] : GameScreen.pixelOffset[1];
                result[1] = 0 == pair[0] ? GameScreen.pixelOffset[1] : GameScreen.pixelOffset[0];
            }

            // Results are filed by each player's position in ballNumbers, which is the standings
            // order.
            int a = findSlotIndex(pair[0]),
                b = findSlotIndex(pair[1]);

            // In a league both sides get the game difference, and points come from winScores or
            // tieScores; a 2:1 result adds +1 and -1 to netWins and 2 points to the winner.
            if (isSimpleStage())
            {
                netWins[a] += result[0] - result[1];
                netWins[b] += result[1] - result[0];

                if (result[0] > result[1])
                    scores[a] += winScores[levelIndex];
                else if (result[0] < result[1])
                    scores[b] += winScores[levelIndex];
                else
                {
                    scores[b] += tieScores[levelIndex];
                    scores[a] += tieScores[levelIndex];
                }
            }
            else
            {
                // In a knockout the winner scores needed and the loser 0, so sortSlots moves the
                // winners to the front for shrinkOrder. Any result that is not a win for the first
                // player counts as a win for the second.
                if (result[0] > result[1])
                {
                    scores[a] = needed;
                    scores[b] = 0;
                }
                else
                {
                    scores[a] = 0;
                    scores[b] = needed;
                }
            }
        }

        // Knockout scores are also copied into this round's bracket row for creditsScroller.
        if (!isSimpleStage())
        {
            for (int k = 0; k < pairResults.length; k++)
            {
                historyB[turnIndex][k][0] = pairResults[k][0];
                historyB[turnIndex][k][1] = pairResults[k][1];
            }
        }
    }

    private void showStandingsScreen()
    {
    	// league table of the current stage

        messagePanel.clear();

        titlePanel.clear();
        titlePanel.setImage(picture, levelIndex);
        titlePanel.setText(FantasyMenu.titleFont, "\n" + Strings.get(360) + "");
        titlePanel.layout();

        addItem(0, 0, titlePanel, 1, 0);

        int lineGap = FantasyMenu.bodyFont.lineHeight() - 1;

        deltaColumn.lastRow = lineGap;
        scoreColumn.lastRow = lineGap;
        nameColumn.lastRow = lineGap;
        indexColumn.lastRow = lineGap;

        indexColumn.clear();
        nameColumn.clear();

        scoreColumn.clear();
        deltaColumn.clear();

        indexColumn.setText(FantasyMenu.bodyFont, "" + Strings.get(386) + "\n");
        nameColumn.setText(FantasyMenu.bodyFont, "" + Strings.get(387) + "\n");

        deltaColumn.setText(FantasyMenu.bodyFont, "" + Strings.get(388) + "\n");
        scoreColumn.setText(FantasyMenu.bodyFont, "" + Strings.get(389) + "\n");

        // One line per player in standings order; the game difference is shown with a plus sign
        // when positive.
        for (int k = 0; k < ballNumbers.length; k++)
        {
            int ball = ballNumbers[k];

            scoreColumn.setText(FantasyMenu.bodyFont, scores[k] + "\n");
            deltaColumn.setText(FantasyMenu.bodyFont, (netWins[k] > 0 ? "+" : "") + netWins[k] + "\n");
            nameColumn.setText(FantasyMenu.labelFont, PlayerMenu.shortNames[ball] + "\n");
            indexColumn.setText(FantasyMenu.bodyFont, (k + 1) + "\n");
        }

        addItem(1, 0, resultMenu, 1, 0);

        layout();

        resultMenu.layout();

        ((FantasyMenu)MainMenu.instance).screenState = 2;
    }

    /**
     * Only a knockout can be stopped here, by a non-zero extraFlag.
     */
    private boolean canAdvanceTurn()
    {
        if (!isSimpleStage() && extraFlag != 0) return false;

        return true;
    }

    private boolean hasRoundsLeft()
    {
    	// whether the human player finished high enough to go through

        if (isBonusStage()) return true;

        int stages = getPlayerCount(),
            threshold = 1,
            index = findSlotIndex(0);

        // Before the last stage the human must place within the top groupSizes entries, which at
        // level 0 means 1st to 4th; in the last stage threshold stays 1, so only first place
        // passes.
        if (scoreStage < stages - 1) threshold = groupSizes[levelIndex][scoreStage];

        if (index < threshold) return true;

        return false;
    }

    private boolean isFirstSlotFree()
    {
    	// whether the human player finished first

        if (isBonusStage()) return true;

        if (findSlotIndex(0) == 0) return true;

        return false;
    }

    public final void startRound()
    {
    	// starts the human player's match, or the timed replay in the bonus stage

        if (isBonusStage())
        {
            // In the bonus stage this sets up the replay for ballOrder[turnIndex] and switches to
            // game state 2 without looking at pairs.
            GameState.mode = 2;
            GameScreen.cheatEnabled = true;

            GameState.player = 0;
            GameState.turn = 1;

            GameScreen.fullReset();

            GameScreen.menuIndex = 2;

            started = true;

            GameScreen.loadLevel(getReplayFile(), getReplayLength(), 3);

            GameScreen.setMode(GameScreen.menuIndex);

            GameScreen.updateItemLabels();
            GameScreen.updateLabelText();

            GameApp.setGameState(2);

            return;
        }

        // When the human has no pairing this round, as happens to the resting player of an
        // odd-sized league, the results are shown at once.
        int freeSlot = findFreePair(pairs);

        if (freeSlot == -1)
        {
            setPhase(5);

            return;
        }

        started = true;

        GameState.mode = 0;

        GameScreen.cheatEnabled = true;

        GameScreen.menuIndex = roundCounts[levelIndex];

        // The match length comes from thresholds for this round, the same value recordResults uses
        // for computer matches.
        GameScreen.setRoundLimit(thresholds[levelIndex][scoreStage][turnIndex]);

        GameState.player = 0;
        GameState.roundCount = 2;
        GameState.turn = 1;

        GameState.setActiveBall(freeSlot);

        GameScreen.fullReset();

        GameScreen.clearStatRow(1);

        // Stage 0 uses round type 1 and later stages use type 2.
        if (scoreStage == 0) GameState.roundType = 1;
        else GameState.roundType = 2;

        // The active ball and turn are set both before and after fullReset and clearStatRow; keep
        // these later calls after them.
        GameState.setActiveBall(freeSlot);

        GameState.turn = 1;

        GameScreen.loadLevel((String)null, 0, 1);

        GameScreen.updateItemLabels();
        GameScreen.updateLabelText();

        GameApp.setGameState(2);
    }

    private int findFreePair(int pairs[][])
    {
        // opponent of player 0, or -1 if player 0 has no match
        for (int k = 0; k < pairs.length; k++)
        {
            int pair[] = pairs[k];

            if (pair[0] == 0) return pair[1];

            if (pair[1] == 0) return pair[0];
        }

        return -1;
    }

    /**
     * Reads back what writeState wrote, in the same order. resetGame runs first, so any field not
     * reached keeps its reset value; an exception stops reading and is printed. Whether a stage's
     * tables follow is decided by isBonusStage on the stage just read, the same test used when
     * writing.
     */
    public static final void readState(DataInputStream d)
    {
        resetGame();

        try
        {
            int count;

            started = d.readBoolean();

            levelIndex      = d.readInt();
            scoreStage      = d.readInt();
            turnIndex       = d.readInt();

            totalWinnings   = d.readInt();

            if (!isBonusStage())
            {
                ballNumbers = new int[count = d.readInt()];
                scores      = new int[count];

                for (int k = 0; k < count; k++)
                {
                    ballNumbers[k] = d.readInt();
                    scores[k]      = d.readInt();
                }

                // A count of 0 stands for a null array, so an empty array comes back as null.
                if ((count = d.readInt()) > 0)
                {
                    pairMasks = new long[count];

                    for (int k = 0; k < count; k++)
                        pairMasks[k] = d.readLong();
                }
                else
                {
                    pairMasks = null;
                }

                if ((count = d.readInt()) > 0)
                {
                    netWins = new int[count];

                    for (int k = 0; k < count; k++) netWins[k] = d.readInt();
                }
                else netWins = null;

                if ((count = d.readInt()) > 0)
                {
                    slots = new int[count];

                    for (int k = 0; k < count; k++)
                        slots[k] = d.readInt();
                }
                else
                {
                    slots = null;
                }

                pairs = new int[count = d.readInt()][2];

                for (int k = 0; k < count; k++)
                {
                    pairs[k][0] = d.readInt();
                    pairs[k][1] = d.readInt();
                }

                // The bracket's row count and row sizes are recomputed from the tables
                // (getRoundSize rows, groupLengths >> (k + 1) matches per row), matching
                // prepareStage, so only the values are stored.
                if (!isSimpleStage())
                {
                    int rows = getRoundSize();

                    historyA = new int[rows][][];
                    historyB = new int[rows][][];

                    for (int k = 0; k < rows; k++)
                    {
                        int itemCount = groupLengths[levelIndex][scoreStage] >> (k + 1);

                        historyA[k] = new int[itemCount][2];
                        historyB[k] = new int[itemCount][2];

                        for (int c = 0; c < itemCount; c++)
                        {
                            historyA[k][c][0] = d.readInt();
                            historyA[k][c][1] = d.readInt();

                            historyB[k][c][0] = d.readInt();
                            historyB[k][c][1] = d.readInt();
                        }
                    }
                }
            }
            else
            {
                ballNumbers = null;
                scores = null;      netWins = null;
                pairMasks = null;   pairs = null;
            }

            // Without saved match state, the career resumes on the round screen (phase 3).
            if (d.readBoolean())
            {
                GameApp.gameScreen.loadState(d);
            }
            else
            {
                phase = 3;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Writes started, levelIndex, scoreStage, turnIndex and totalWinnings. Outside the bonus stage
     * it then writes the player count and (id, score) pairs; pairMasks, netWins and slots, each as
     * a count followed by values (0 for null); the pairings; and, in a knockout, four ints per
     * bracket match. A flag and the game screen's own state come last, and an exception is printed
     * and ends the output.
     */
    public static final void writeState(DataOutputStream d)
    {
        try
        {
            d.writeBoolean(started);

            d.writeInt(levelIndex);
            d.writeInt(scoreStage);
            d.writeInt(turnIndex);

            d.writeInt(totalWinnings);

            if (!isBonusStage())
            {
                d.writeInt(ballNumbers.length);

                for (int k = 0; k < ballNumbers.length; k++)
                {
                    d.writeInt(ballNumbers[k]);
                    d.writeInt(scores[k]);
                }

                if (pairMasks != null)
                {
                    d.writeInt(pairMasks.length);

                    for (int k = 0; k < pairMasks.length; k++)
                        d.writeLong(pairMasks[k]);
                }
                else
                {
                    d.writeInt(0);
                }

                if (netWins != null)
                {
                    d.writeInt(netWins.length);

                    for (int k = 0; k < netWins.length; k++)
                        d.writeInt(netWins[k]);
                }
                else
                {
                    d.writeInt(0);
                }

                if (slots != null)
                {
                    d.writeInt(slots.length);

                    for (int k = 0; k < slots.length; k++)
                        d.writeInt(slots[k]);
                }
                else
                {
                    d.writeInt(0);
                }

                d.writeInt(pairs.length);
                for (int k = 0; k < pairs.length; k++)
                {
                    d.writeInt(pairs[k][0]);
                    d.writeInt(pairs[k][1]);
                }

                if (!isSimpleStage())
                {
                    for (int k = 0; k < historyA.length; k++)
                    {
                        for (int c = 0; c < historyA[k].length; c++)
                        {
                            d.writeInt(historyA[k][c][0]);
                            d.writeInt(historyA[k][c][1]);
                            d.writeInt(historyB[k][c][0]);
                            d.writeInt(historyB[k][c][1]);
                        }
                    }
                }
            }

            // The game screen's state is written only when GameState.muted is false; the flag
            // tells readState whether it follows.
            if (!GameState.muted)
            {
                d.writeBoolean(true);

                GameApp.gameScreen.saveState(d);
            }
            else
            {
                d.writeBoolean(false);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
