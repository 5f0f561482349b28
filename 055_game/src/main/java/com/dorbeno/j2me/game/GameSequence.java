/*
 * Runs the tournament flow around the fishing sessions. The static field state picks the text
 * shown in the header and body panels and what the confirm key does next, moving through
 * competition intro, day intro, fishing, day results, weigh-in, competition summary, game over and
 * completion. All progress is kept in static fields (competitionIndex 0 to 4, round 0 to 2,
 * totalWinnings), which are shared with FishingEngine, FishingScreen, LakeMapScreen and
 * MainMenuScreen; writeState and readState persist only those three ints and the shop purchases.
 * update reads keys and calls setState or startFishing, setState fills the panels and then stores
 * the state, and onEnter picks which state to rebuild when the screen returns. After a session,
 * computeRankings and computeWeightStats turn FishingEngine.catchWeights into rankings, statistics
 * and prizes, while generateFishCatches and saveCatches create the fish at each lake spot and
 * remember them.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.Application;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.AudioPlayer;
import unnamed.Color;
import unnamed.CompetitorLoader;
import unnamed.Device;
import unnamed.Font;
import unnamed.GameFonts;
import unnamed.GameState;
import unnamed.Listener2;
import unnamed.MenuScreen;
import unnamed.Panel;
import unnamed.ResourceLoader;
import unnamed.StringTable;

/**
 * The instance holds only the panel layout; all progress is static, so other screens read and
 * change it directly without a reference to this object.
 */
final class GameSequence extends GameState {
    /**
     * Current competition, 0 to 4; update raises it to 5 after the last summary, which leads to
     * completion state 8 and makes isIntermission return false.
     */
    public static int competitionIndex;
    /**
     * Day within the competition, 0 to 2; it indexes roundSizes, qualifyRanks, castCounts, the day
     * of competitorData, the column of timeLimits, and rankings column round + 1.
     */
    public static int round;
    /**
     * Sum of prize money added by the results state 3 and the final-day summary state 6; saved and
     * restored with the game.
     */
    public static int totalWinnings;
    private static Image backgroundImage;
    private static Panel headerText;
    public static MenuScreen menu;
    private static Panel bodyText;
    private static Font headerFont;
    private static Font bodyFont;
    /**
     * Set by startFishing after the session setup succeeds; cleared on game over, when results end
     * the run, and on completion.
     */
    public static boolean fishing;
    /**
     * Flow state 0 to 8; setState writes it only after building that state's text, so code inside
     * setState still sees the previous value.
     */
    public static int state;

    /**
     * Session length per competition (row) and round (column); startFishing multiplies the entry
     * by 1000, so 180 becomes 180000 in FishingScreen.timeLeft.
     */
    private static int[][] timeLimits = new int[][]{{180, 180, 180, 180}, {180, 180, 180, 180}, {180, 180, 180, 180}, {180, 180, 180, 180}, {180, 180, 180, 180}};
    /**
     * Per lake spot, one threshold per fish type 0 to 4; generateFishCatches rolls 0 to 99 and
     * takes the highest type whose threshold is above the roll, so a zero threshold is skipped
     * because no roll is below it.
     */
    private static final int[][] sizeChances = new int[][]{{0, 100, 50, 20, 0}, {0, 100, 80, 40, 0}, {0, 100, 80, 40, 0}, {0, 100, 40, 10, 0}, {100, 40, 10, 0, 0}, {0, 0, 100, 70, 40}, {0, 0, 100, 80, 40}, {0, 0, 100, 90, 70}};
    /**
     * Per lake spot, the lower and upper bound of how many fish a first visit spawns;
     * generateFishCatches caps the upper bound at 18.
     */
    private static final int[][] fishRanges = new int[][]{{4, 8}, {6, 8}, {6, 12}, {6, 12}, {5, 12}, {5, 12}, {5, 12}, {5, 12}};
    /**
     * Competitor data per competition and day, filled by the constructor from records named 1_Day1
     * through 5_Day3; any record absent from the file stays null and is passed as it is to
     * FishingEngine.initSlots.
     */
    private static short[][][] competitorData = new short[5][3][];
    /**
     * Slots per round: 50 on day one, 30 on day two, 10 on the final day. This sizes the arrays in
     * computeRankings and computeWeightStats and is the divisor for averageWeight.
     */
    public static final int[] roundSizes = new int[]{50, 30, 10};
    /**
     * The player's rank index must stay below this value to go on to the next day, so with 30 on
     * day one, indices 0 to 29 advance. The value for the current round is also printed in the
     * competition intro.
     */
    public static final int[] qualifyRanks = new int[]{30, 10, 10};
    /**
     * Cast count passed to FishingEngine.initSlots, indexed by round.
     */
    private static int[] castCounts = new int[]{3, 3, 3, 3, 3};
    /**
     * Multiplier per competition for the weight-based day prize in computeWeightStats.
     */
    private static int[] payRates = new int[]{5, 5, 5, 5, 5};
    /**
     * Placement prize for final rank indices 0 to 24, added to dayPrize on the final day in state
     * 6.
     */
    private static int[] prizeMoney = new int[]{1000, 800, 700, 600, 500, 450, 400, 350, 300, 250, 200, 150, 100, 100, 100, 100, 100, 50, 50, 50, 50, 50, 50, 50, 50};
    /**
     * Ranking table with 30 rows (roundSizes[1]). Column 0 holds a competitor index and column
     * round + 1 holds that competitor's biggest catch for the round; advanceRound copies these
     * columns back into FishingEngine.catchWeights.
     */
    private static int[][] rankings = new int[roundSizes[1]][4];
    /**
     * The statistics from here to dayPrize are rebuilt by computeWeightStats for the results
     * screen and zeroed again on game completion.
     */
    private static int bestWeight = 0;
    private static int averageWeight = 0;
    private static int totalFish = 0;
    private static int totalWeight = 0;
    private static int medianWeight = 0;
    /**
     * The player's 0-based position among the sorted day totals; it is shown as playerRank + 1 and
     * drives qualification and prizes.
     */
    private static int playerRank = 0;
    /**
     * Prize for the current day; startFishing picks the screen to show based on whether this is
     * above zero.
     */
    private static int dayPrize = 0;

    public static boolean isFishing() {
        return GameSequence.fishing;
    }

    /**
     * Maps 0 to 9 to string table entries 244 to 253; any other value returns an empty string.
     */
    public static String getStageTitle(final int n) {
        String s = null;
        switch (n) {
            case 0: {
                s = "" + StringTable.get(244) + "";
                break;
            }
            case 1: {
                s = "" + StringTable.get(245) + "";
                break;
            }
            case 2: {
                s = "" + StringTable.get(246) + "";
                break;
            }
            case 3: {
                s = "" + StringTable.get(247) + "";
                break;
            }
            case 4: {
                s = "" + StringTable.get(248) + "";
                break;
            }
            case 5: {
                s = "" + StringTable.get(249) + "";
                break;
            }
            case 6: {
                s = "" + StringTable.get(250) + "";
                break;
            }
            case 7: {
                s = "" + StringTable.get(251) + "";
                break;
            }
            case 8: {
                s = "" + StringTable.get(252) + "";
                break;
            }
            case 9: {
                s = "" + StringTable.get(253) + "";
                break;
            }
            default: {
                s = "";
                break;
            }
        }
        return s;
    }

    /**
     * Maps 0 to 13 to string table entries 254 to 267; any other value returns an empty string.
     */
    public static String getEventText(final int n) {
        String s = null;
        switch (n) {
            case 0: {
                s = "" + StringTable.get(254) + "";
                break;
            }
            case 1: {
                s = "" + StringTable.get(255) + "";
                break;
            }
            case 2: {
                s = "" + StringTable.get(256) + "";
                break;
            }
            case 3: {
                s = "" + StringTable.get(257) + "";
                break;
            }
            case 4: {
                s = "" + StringTable.get(258) + "";
                break;
            }
            case 5: {
                s = "" + StringTable.get(259) + "";
                break;
            }
            case 6: {
                s = "" + StringTable.get(260) + "";
                break;
            }
            case 7: {
                s = "" + StringTable.get(261) + "";
                break;
            }
            case 8: {
                s = "" + StringTable.get(262) + "";
                break;
            }
            case 9: {
                s = "" + StringTable.get(263) + "";
                break;
            }
            case 10: {
                s = "" + StringTable.get(264) + "";
                break;
            }
            case 11: {
                s = "" + StringTable.get(265) + "";
                break;
            }
            case 12: {
                s = "" + StringTable.get(266) + "";
                break;
            }
            case 13: {
                s = "" + StringTable.get(267) + "";
                break;
            }
            default: {
                s = "";
                break;
            }
        }
        return s;
    }

    /**
     * Sets up the header panel and the menu-backed body panel with their draw orders, loads every
     * day's competitor data, places both in the layout and sets the host's next screen to 2.
     */
    public GameSequence() {
        super(2, "GameSequence");
        GameSequence.headerFont = GameFonts.headerFont;
        GameSequence.bodyFont = GameFonts.bodyFont;
        (GameSequence.headerText = new Panel()).order = 1;
        (bodyText = (GameSequence.menu = new MenuScreen()).panel).order = 3;
        // The same vector goes to loadNames and then to loadCompetitor, with the name's index i
        // selecting the record.
        final Vector<Object> vector = new Vector<Object>();
        final String[] loadNames = CompetitorLoader.loadNames("/competitors.bin", vector);
        for (int i = 0; i < loadNames.length; ++i) {
            // A name N_DayM fills competitorData[N-1][M-1]. Names matching none of the fifteen are
            // ignored, and a repeated name overwrites the earlier record.
            if (loadNames[i].compareTo("1_Day1") == 0) {
                GameSequence.competitorData[0][0] = CompetitorLoader.loadCompetitor(vector, i);
                if (GameSequence.competitorData[0][0] == null) {
                }
            } else if (loadNames[i].compareTo("1_Day2") == 0) {
                GameSequence.competitorData[0][1] = CompetitorLoader.loadCompetitor(vector, i);
                if (GameSequence.competitorData[0][1] == null) {
                }
            } else if (loadNames[i].compareTo("1_Day3") == 0) {
                GameSequence.competitorData[0][2] = CompetitorLoader.loadCompetitor(vector, i);
                if (GameSequence.competitorData[0][2] == null) {
                }
            } else if (loadNames[i].compareTo("2_Day1") == 0) {
                GameSequence.competitorData[1][0] = CompetitorLoader.loadCompetitor(vector, i);
                if (GameSequence.competitorData[1][0] == null) {
                }
            } else if (loadNames[i].compareTo("2_Day2") == 0) {
                GameSequence.competitorData[1][1] = CompetitorLoader.loadCompetitor(vector, i);
                if (GameSequence.competitorData[1][1] == null) {
                }
            } else if (loadNames[i].compareTo("2_Day3") == 0) {
                GameSequence.competitorData[1][2] = CompetitorLoader.loadCompetitor(vector, i);
                if (GameSequence.competitorData[1][2] == null) {
                }
            } else if (loadNames[i].compareTo("3_Day1") == 0) {
                GameSequence.competitorData[2][0] = CompetitorLoader.loadCompetitor(vector, i);
                if (GameSequence.competitorData[2][0] == null) {
                }
            } else if (loadNames[i].compareTo("3_Day2") == 0) {
                GameSequence.competitorData[2][1] = CompetitorLoader.loadCompetitor(vector, i);
                if (GameSequence.competitorData[2][1] == null) {
                }
            } else if (loadNames[i].compareTo("3_Day3") == 0) {
                GameSequence.competitorData[2][2] = CompetitorLoader.loadCompetitor(vector, i);
                if (GameSequence.competitorData[2][2] == null) {
                }
            } else if (loadNames[i].compareTo("4_Day1") == 0) {
                GameSequence.competitorData[3][0] = CompetitorLoader.loadCompetitor(vector, i);
                if (GameSequence.competitorData[3][0] == null) {
                }
            } else if (loadNames[i].compareTo("4_Day2") == 0) {
                GameSequence.competitorData[3][1] = CompetitorLoader.loadCompetitor(vector, i);
                if (GameSequence.competitorData[3][1] == null) {
                }
            } else if (loadNames[i].compareTo("4_Day3") == 0) {
                GameSequence.competitorData[3][2] = CompetitorLoader.loadCompetitor(vector, i);
                if (GameSequence.competitorData[3][2] == null) {
                }
            } else if (loadNames[i].compareTo("5_Day1") == 0) {
                GameSequence.competitorData[4][0] = CompetitorLoader.loadCompetitor(vector, i);
                if (GameSequence.competitorData[4][0] == null) {
                }
            } else if (loadNames[i].compareTo("5_Day2") == 0) {
                GameSequence.competitorData[4][1] = CompetitorLoader.loadCompetitor(vector, i);
                if (GameSequence.competitorData[4][1] == null) {
                }
            } else if (loadNames[i].compareTo("5_Day3") == 0) {
                GameSequence.competitorData[4][2] = CompetitorLoader.loadCompetitor(vector, i);
            }
        }
        // Empties the vector after the needed records have been copied out, so it no longer refers
        // to them.
        vector.removeAllElements();
        final GameSequence instance = this;
        instance.setLayout(0, 1, 2);
        instance.setLayout(1, 1, 10);
        // The header panel goes into layout row 0 and the menu into row 1.
        instance.placeItem(0, 0, GameSequence.headerText, 1, 0);
        instance.placeItem(1, 0, GameSequence.menu, 1, 0);
        ((GameFonts) MainMenuScreen.instance).nextScreen = 2;
    }

    /**
     * Starts a new game: round, competition, state and winnings go back to zero, fishing is
     * cleared, and lake barriers and shop purchases are reset. readState calls this first, so any
     * field it does not read keeps these values.
     */
    public static void resetState() {
        GameSequence.round = 0;
        GameSequence.competitionIndex = 0;
        GameSequence.state = 0;
        GameSequence.totalWinnings = 0;
        GameSequence.fishing = false;
        LakeMapScreen.restoreBarriers();
        ShopScreen.resetPurchases();
    }

    /**
     * Stores state 3 only; the results text is built when onEnter sees this state and calls
     * setState(3).
     */
    public static void enterRoundResults() {
        GameSequence.state = 3;
    }

    /**
     * Stores the rank and picks the next state without building its text. Rank index 0 to 2 leads
     * to summary state 6, and any other index leads to game-over state 7, which onEnter builds
     * later.
     */
    public static void setRank(final int playerRank) {
        GameSequence.playerRank = playerRank;
        if (GameSequence.playerRank <= 2) {
            GameSequence.state = 6;
        } else {
            GameSequence.state = 7;
        }
    }

    /**
     * Returns the label for rounds 0 to 2 and the literal Error for any other round.
     */
    public static String getRoundLabel() {
        String s = "Error";
        switch (GameSequence.round) {
            case 0: {
                s = "" + StringTable.get(338) + "";
                break;
            }
            case 1: {
                s = "" + StringTable.get(339) + "";
                break;
            }
            case 2: {
                s = "" + StringTable.get(340) + "";
                break;
            }
        }
        return s;
    }

    @Override
    public final void onEnter() {
        // Frees memory and the main menu's images before loading the full-screen background.
        Application.freeMemory();
        MainMenuScreen.instance.unloadImages();
        GameSequence.backgroundImage = ResourceLoader.loadImage("/competition-screen.png");
        // readState resets state to 0, so a loaded game with round above zero goes straight to the
        // day intro. State 3 gets its header and results rebuilt, states 1, 2, 4, 5 and 8 keep
        // their current text, and states 0, 6 and 7 are rebuilt through setState with the stored
        // value.
        if (GameSequence.state == 0 && GameSequence.round > 0) {
            this.setState(2);
        } else if (GameSequence.state != 0 && GameSequence.state != 7 && GameSequence.state != 6) {
            if (GameSequence.state == 3) {
                GameSequence.headerText.clear();
                GameSequence.headerText.setText(GameSequence.headerFont, getRoundLabel());
                this.setState(3);
            }
        } else {
            this.setState(GameSequence.state);
        }
        // Both panels scroll back to the top before the text is refreshed and the panels are
        // positioned.
        GameSequence.headerText.scroll.offset = 0;
        GameSequence.bodyText.scroll.offset = 0;
        super.refreshText();
        super.onEnter();
        GameFonts.placePanel(GameSequence.headerText, 20, 250, 200);
        GameFonts.placePanel(GameSequence.bodyText, 17, 400, 500);
    }

    @Override
    public final void onExit() {
        // The background is dropped on exit and loaded again by onEnter; the body text is cleared
        // if the panel exists.
        GameSequence.backgroundImage = null;
        if (GameSequence.bodyText != null) {
            GameSequence.bodyText.clear();
        }
        super.onExit();
    }

    @Override
    public final void refreshText() {
        super.refreshText();
    }

    @Override
    public final void paint(final Graphics graphics) {
        final boolean intermission = isIntermission();
        if (GameSequence.backgroundImage == null || intermission) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, Device.width, Device.height);
        }
        if (intermission) {
            FishingScreen.effects.render(graphics);
            MainMenuScreen.titleImage.draw(graphics, 0, Device.width - MainMenuScreen.titleImage.width(0) >> 1, Device.scaled(8));
            FishEffects.drawConfetti(graphics, MainMenuScreen.confettiImages);
        } else if (GameSequence.backgroundImage != null) {
            graphics.drawImage(GameSequence.backgroundImage, 0, 0, 20);
            Color.fillOverlay(graphics, 0, 0, 0, Device.width, Device.height);
        }
        super.paint(graphics);
    }

    @Override
    public final void update() {
        // Only confirmPressed moves the flow; either key asks for a repaint at the end.
        final boolean confirmPressed = Device.isKeyPressed(32768);
        final boolean altPressed = Device.isKeyPressed(65536);
        // Music track by state: 1 for summary state 6 and completion state 8, 2 for game-over
        // state 7, and 0 for the rest.
        int track = 0;
        switch (GameSequence.state) {
            case 6:
            case 8: {
                track = 1;
                break;
            }
            case 7: {
                track = 2;
                break;
            }
            default: {
                track = 0;
                break;
            }
        }
        final boolean soundFlag = GameApp.soundFlags[track];
        // A track starts only when sound is on, the device is not paused and a different track is
        // current. Track 0 starts with its soundFlags entry and sets musicStarted. Tracks 1 and 2
        // start only while musicStarted is set and then clear it, so each starts once until track
        // 0 plays again.
        if (MainMenuScreen.soundOn && !Device.paused && AudioPlayer.currentTrack != track) {
            if (track != 1 && track != 2) {
                AudioPlayer.play(0, 0, soundFlag);
                GameApp.musicStarted = true;
            } else if (GameApp.musicStarted) {
                AudioPlayer.play(0, track, false);
                GameApp.musicStarted = false;
            }
        }
        // Each state reacts only to the confirm key; state 5 has no case here because its work
        // happens in setState(5).
        switch (GameSequence.state) {
            case 0: {
                if (confirmPressed) {
                    this.setState(1);
                    break;
                }
                break;
            }
            case 1: {
                if (confirmPressed) {
                    this.setState(2);
                    break;
                }
                break;
            }
            case 2: {
                if (confirmPressed) {
                    startFishing();
                    break;
                }
                break;
            }
            case 3: {
                if (confirmPressed) {
                    // On the final day, a player with at least one fish goes to weigh-in state 5,
                    // and otherwise the run ends in state 7. On earlier days the player advances
                    // only with a rank index below qualifyRanks and at least one fish: on day one,
                    // index 29 advances while 30 ends the run.
                    if (GameSequence.round == 2) {
                        if (FishingEngine.countPositive(FishingEngine.catchWeights[0]) > 0) {
                            this.setState(5);
                            break;
                        }
                        GameSequence.fishing = false;
                        this.setState(7);
                        break;
                    } else if (GameSequence.playerRank >= GameSequence.qualifyRanks[GameSequence.round] || FishingEngine.countPositive(FishingEngine.catchWeights[0]) <= 0) {
                        GameSequence.fishing = false;
                        this.setState(7);
                        break;
                    } else {
                        // The round is raised before refreshGame and the day intro, so both see
                        // the new day.
                        ++GameSequence.round;
                        GameApp.refreshGame();
                        this.setState(2);
                        break;
                    }
                }
                break;
            }
            case 4: {
                if (confirmPressed) {
                    this.setState(5);
                    break;
                }
                break;
            }
            case 6: {
                if (confirmPressed) {
                    // Confirm on the summary moves to the next competition at day zero. After the
                    // fifth competition the index becomes 5 and completion state 8 follows
                    // instead.
                    ++GameSequence.competitionIndex;
                    GameSequence.round = 0;
                    if (GameSequence.competitionIndex != 5) {
                        LakeMapScreen.setBarrierLevel(GameSequence.competitionIndex);
                        MainMenuScreen.resetMenuLayout();
                        GameApp.refreshGame();
                        this.setState(1);
                        break;
                    }
                    this.setState(8);
                    break;
                }
                break;
            }
            case 7: {
                if (confirmPressed) {
                    // Confirm on game over starts a new session, using the unchanged
                    // competitionIndex and round.
                    startFishing();
                    break;
                }
                break;
            }
            case 8: {
                if (confirmPressed) {
                    // Completion zeroes the day statistics, sets the unlock flag, switches to
                    // screen 0 and then shows the main menu and the credits.
                    GameSequence.bestWeight = 0;
                    GameSequence.averageWeight = 0;
                    GameSequence.totalFish = 0;
                    GameSequence.totalWeight = 0;
                    GameSequence.medianWeight = 0;
                    GameSequence.playerRank = 0;
                    GameSequence.dayPrize = 0;
                    MainMenuScreen.scaryBassUnlocked = true;
                    GameApp.refreshGame();
                    GameApp.setScreen(0);
                    MainMenuScreen.gameCompleted = true;
                    MainMenuScreen.creditsRunning = false;
                    GameSequence.fishing = false;
                    ((GameFonts) GameApp.screenHost).showScreen((Listener2) MainMenuScreen.mainMenu, (Listener2) null);
                    ((GameFonts) GameApp.screenHost).showScreen(MainMenuScreen.creditsText, false);
                    break;
                }
                break;
            }
        }
        if (confirmPressed || altPressed) {
            Device.repaint();
        }
    }

    /**
     * Builds the header and body text for the given state, then refreshes the text, stores the
     * state and repaints.
     */
    private void setState(final int state) {
        switch (state) {
            case 0: {
                // Welcome state: the round label is the header, with one body text for each of
                // competitions 0 to 2; later competitions get an empty body. The next screen is 3.
                String s = "";
                switch (GameSequence.competitionIndex) {
                    case 0: {
                        s = "" + StringTable.get(342) + "";
                        break;
                    }
                    case 1: {
                        s = "" + StringTable.get(343) + "";
                        break;
                    }
                    case 2: {
                        s = "" + StringTable.get(344) + "";
                        break;
                    }
                }
                this.showMessage(getRoundLabel(), s, 3);
                break;
            }
            case 1: {
                final GameSequence gameSequence = this;
                GameSequence.headerText.clear();
                final Panel headerText = GameSequence.headerText;
                final Font headerFont = GameSequence.headerFont;
                String title;
                // The title and venue come from consecutive string table entries chosen by
                // competition index; an index outside 0 to 4 gives empty strings.
                switch (GameSequence.competitionIndex) {
                    case 0: {
                        title = "" + StringTable.get(328) + "";
                        break;
                    }
                    case 1: {
                        title = "" + StringTable.get(329) + "";
                        break;
                    }
                    case 2: {
                        title = "" + StringTable.get(330) + "";
                        break;
                    }
                    case 3: {
                        title = "" + StringTable.get(331) + "";
                        break;
                    }
                    case 4: {
                        title = "" + StringTable.get(332) + "";
                        break;
                    }
                    default: {
                        title = "";
                        break;
                    }
                }
                headerText.setText(headerFont, title);
                GameSequence.bodyText.clear();
                final StringBuffer buffer = new StringBuffer().append("** ");
                String venue;
                switch (GameSequence.competitionIndex) {
                    case 0: {
                        venue = "" + StringTable.get(333) + "";
                        break;
                    }
                    case 1: {
                        venue = "" + StringTable.get(334) + "";
                        break;
                    }
                    case 2: {
                        venue = "" + StringTable.get(335) + "";
                        break;
                    }
                    case 3: {
                        venue = "" + StringTable.get(336) + "";
                        break;
                    }
                    case 4: {
                        venue = "" + StringTable.get(337) + "";
                        break;
                    }
                    default: {
                        venue = "";
                        break;
                    }
                }
                // The body shows the venue between ** markers, then string table lines with
                // qualifyRanks for the current round inserted, for example 30 on day one.
                final String body = buffer.append(venue).append(" **\n\n").append("").append(StringTable.get(347)).append("\n").append("").append(StringTable.get(348)).append(" ").append(GameSequence.qualifyRanks[GameSequence.round]).append(" ").append(StringTable.get(349)).append("\n").append("").append(StringTable.get(350)).append("\n\n").toString();
                GameSequence.bodyText.setText(GameSequence.bodyFont, body);
                gameSequence.refreshText();
                ((GameFonts) MainMenuScreen.instance).nextScreen = 2;
                break;
            }
            case 2: {
                String message;
                // Day intro: day zero gets a two-part message, and later days get a single line.
                if (GameSequence.round == 0) {
                    message = "" + StringTable.get(354) + ": " + " " + StringTable.get(355) + "\n";
                } else {
                    message = "" + StringTable.get(357) + "\n";
                }
                this.showMessage(getRoundLabel(), message, 2);
                break;
            }
            case 3: {
                final GameSequence gameSequence = this;
                // Results: both compute methods run first, because the lines below read
                // playerRank, dayPrize and the weight statistics they produce. The rank is shown
                // 1-based, and dayPrize is added to totalWinnings each time this case runs.
                final int playerWeight = FishingEngine.sumArray(FishingEngine.catchWeights[0]);
                computeRankings();
                computeWeightStats();
                GameSequence.bodyText.clear();
                GameSequence.bodyText.setText(GameSequence.bodyFont, new StringBuffer().append("").append(StringTable.get(360)).append(": ").append(FishingEngine.countPositive(FishingEngine.catchWeights[0])).append(" ").append(StringTable.get(361)).append("\n").append(StringTable.get(362)).append(": ").append(FishingScreen.levelTitleFor(playerWeight)).append("\n\n").toString());
                GameSequence.bodyText.setText(GameSequence.bodyFont, new StringBuffer().append("").append(StringTable.get(363)).append(": ").append(GameSequence.playerRank + 1).append("\n").toString());
                GameSequence.bodyText.setText(GameSequence.bodyFont, new StringBuffer().append("").append(StringTable.get(364)).append(": $").append(GameSequence.dayPrize).append("\n\n").toString());
                GameSequence.totalWinnings += GameSequence.dayPrize;
                GameSequence.bodyText.setText(GameSequence.bodyFont, new StringBuffer().append("").append(StringTable.get(365)).append(": ").append(FishingScreen.levelTitleFor(GameSequence.bestWeight)).append("\n").toString());
                GameSequence.bodyText.setText(GameSequence.bodyFont, new StringBuffer().append("").append(StringTable.get(366)).append(": ").append(FishingScreen.levelTitleFor(GameSequence.medianWeight)).append("\n").toString());
                GameSequence.bodyText.setText(GameSequence.bodyFont, new StringBuffer().append("").append(StringTable.get(367)).append(": ").append(FishingScreen.levelTitleFor(GameSequence.averageWeight)).append("\n").toString());
                gameSequence.refreshText();
                ((GameFonts) MainMenuScreen.instance).nextScreen = 2;
                break;
            }
            case 4: {
                // Weigh-in intro built from three string table paragraphs, with next screen 2.
                this.showMessage("" + StringTable.get(352) + "", "" + StringTable.get(319) + "\n\n" + StringTable.get(320) + "\n\n" + StringTable.get(321) + "\n", 2);
                break;
            }
            case 5: {
                // Weigh-in state: only advanceRound runs, with no panel text built here.
                advanceRound();
                break;
            }
            case 6: {
                // Competition summary: the HUD is cleared and the title image reset before the
                // body text is rebuilt.
                FishEffects.clearHud();
                final GameSequence gameSequence = this;
                if (MainMenuScreen.titleImage != null) {
                    MainMenuScreen.titleImage.reset();
                }
                GameSequence.bodyText.clear();
                // The body's scroll size is set to the title image height plus one line of body
                // text, and two blank lines start the body.
                GameSequence.bodyText.scroll.size = (short) (MainMenuScreen.titleImage.height(0) + GameSequence.bodyFont.height());
                GameSequence.bodyText.setText(GameSequence.bodyFont, "\n\n");
                final Panel bodyText = GameSequence.bodyText;
                final Font bodyFont = GameSequence.bodyFont;
                final int competitionIndex = GameSequence.competitionIndex;
                // On the final day, rank indices below 25 add prizeMoney[playerRank] to dayPrize
                // (index 0 adds 1000), and the whole dayPrize then goes into totalWinnings.
                if (GameSequence.round == 2) {
                    if (GameSequence.playerRank < 25) {
                        GameSequence.dayPrize += GameSequence.prizeMoney[GameSequence.playerRank];
                    }
                    GameSequence.totalWinnings += GameSequence.dayPrize;
                }
                String message = "";
                // Competitions 0 to 3 show their own line plus the placement prize; competition 4
                // shows only its own line.
                switch (competitionIndex) {
                    case 0: {
                        message = "" + StringTable.get(176) + "" + "\n\n" + "" + StringTable.get(364) + ": $" + GameSequence.prizeMoney[GameSequence.playerRank] + "\n";
                        break;
                    }
                    case 1: {
                        message = "" + StringTable.get(177) + "" + "\n\n" + "" + StringTable.get(364) + ": $" + GameSequence.prizeMoney[GameSequence.playerRank] + "\n";
                        break;
                    }
                    case 2: {
                        message = "" + StringTable.get(178) + "" + "\n\n" + "" + StringTable.get(364) + ": $" + GameSequence.prizeMoney[GameSequence.playerRank] + "\n";
                        break;
                    }
                    case 3: {
                        message = "" + StringTable.get(179) + "" + "\n\n" + "" + StringTable.get(364) + ": $" + GameSequence.prizeMoney[GameSequence.playerRank] + "\n";
                        break;
                    }
                    case 4: {
                        message = "" + StringTable.get(180) + "" + "\n";
                        break;
                    }
                }
                bodyText.setText(bodyFont, message);
                gameSequence.refreshText();
                ((GameFonts) MainMenuScreen.instance).nextScreen = 2;
                break;
            }
            case 7: {
                // Game over: the rank label and an extra line appear unless this is the final day
                // and the player caught at least one fish, and the two closing lines are added in
                // every case.
                GameSequence.fishing = false;
                final GameSequence gameSequence = this;
                GameSequence.headerText.clear();
                GameSequence.headerText.setText(GameSequence.headerFont, "" + StringTable.get(163) + "");
                GameSequence.bodyText.clear();
                if (GameSequence.round != 2 || FishingEngine.countPositive(FishingEngine.catchWeights[0]) == 0) {
                    GameSequence.bodyText.setText(GameSequence.headerFont, new StringBuffer().append("").append(rankLabel(GameSequence.playerRank)).append("\n\n").toString());
                    GameSequence.bodyText.setText(GameSequence.bodyFont, new StringBuffer().append("\n").append(StringTable.get(166)).append("\n\n").toString());
                }
                GameSequence.bodyText.setText(GameSequence.bodyFont, new StringBuffer().append("").append(StringTable.get(164)).append("\n\n").toString());
                GameSequence.bodyText.setText(GameSequence.bodyFont, new StringBuffer().append("").append(StringTable.get(175)).append("\n").toString());
                gameSequence.refreshText();
                ((GameFonts) MainMenuScreen.instance).nextScreen = 2;
                break;
            }
            case 8: {
                final GameSequence gameSequence = this;
                GameSequence.headerText.clear();
                GameSequence.headerText.setText(GameSequence.headerFont, "" + StringTable.get(165) + "");
                GameSequence.bodyText.clear();
                // The completion text is written inline for languages 0 to 4, in two setText calls
                // each; any other language gets neither line.
                if (StringTable.language == 0) {
                    GameSequence.bodyText.setText(GameSequence.bodyFont, "\nGreat fishing, you've completed");
                    GameSequence.bodyText.setText(GameSequence.bodyFont, " BassFishingMania3\n\n");
                } else if (StringTable.language == 1) {
                    GameSequence.bodyText.setText(GameSequence.bodyFont, "\nQuel p\u00eacheur\u00a0! Vous avez .");
                    GameSequence.bodyText.setText(GameSequence.bodyFont, " termin\u00e9 BassFishingMania3\n\n");
                } else if (StringTable.language == 2) {
                    GameSequence.bodyText.setText(GameSequence.bodyFont, "\nOttima pesca. Hai completato ");
                    GameSequence.bodyText.setText(GameSequence.bodyFont, " BassFishingMania3.\n\n");
                } else if (StringTable.language == 3) {
                    GameSequence.bodyText.setText(GameSequence.bodyFont, "\nTolles Angeln! Du hast ");
                    GameSequence.bodyText.setText(GameSequence.bodyFont, " BassFishingMania3 abgeschlossen.\n\n");
                } else if (StringTable.language == 4) {
                    GameSequence.bodyText.setText(GameSequence.bodyFont, "\nBuena pesca, has completado ");
                    GameSequence.bodyText.setText(GameSequence.bodyFont, " BassFishingMania3\n\n");
                }
                // The extra line appears only while the unlock flag is unset; update sets that
                // flag when completion is confirmed.
                if (!MainMenuScreen.scaryBassUnlocked) {
                    GameSequence.bodyText.setText(GameSequence.bodyFont, new StringBuffer().append("").append(StringTable.get(168)).append("\n\n").toString());
                }
                gameSequence.refreshText();
                ((GameFonts) MainMenuScreen.instance).nextScreen = 2;
                break;
            }
        }
        // The state is stored only after the text is built, so anything inside the cases that
        // reads GameSequence.state still sees the previous one.
        this.refreshText();
        GameSequence.state = state;
        Device.repaint();
    }

    private static void startFishing() {
        Application.freeMemory();
        try {
            FishingScreen.resetFishing();
            // The session uses the current round's slot count, the competitor data for this
            // competition and day, and the round's cast count.
            FishingEngine.initSlots(GameSequence.roundSizes[GameSequence.round], GameSequence.competitorData[GameSequence.competitionIndex][GameSequence.round], GameSequence.castCounts[GameSequence.round]);
            // The limit is scaled by 1000, so 180 becomes 180000.
            FishingScreen.timeLeft = GameSequence.timeLimits[GameSequence.competitionIndex][GameSequence.round] * 1000;
            GameApp.context.pendingIndex = 0;
            FishingScreen.showMessage("");
            // fishing turns true only after the setup calls succeed; an exception thrown before
            // this point is printed and leaves it unchanged.
            GameSequence.fishing = true;
            LakeMapScreen.resetSpotVisits();
            // With a positive prize from the last results the select screen is shown; otherwise
            // the fishing screen is finished and the cleared menu screen is shown.
            if (GameSequence.dayPrize > 0) {
                ((GameFonts) MainMenuScreen.instance).showScreen(MainMenuScreen.instance.selectScreen, true);
            } else {
                FishingScreen.finishFishing();
                MainMenuScreen.instance.menuScreen.clear();
                ((GameFonts) MainMenuScreen.instance).showScreen(MainMenuScreen.instance.menuScreen, true);
            }
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Replaces the text of both panels with the given header and body and sets the host's next
     * screen.
     */
    private void showMessage(final String s, final String message, final int nextScreen) {
        final GameSequence gameSequence = this;
        GameSequence.headerText.clear();
        GameSequence.headerText.setText(GameSequence.headerFont, s);
        GameSequence.bodyText.clear();
        GameSequence.bodyText.setText(GameSequence.bodyFont, message);
        super.refreshText();
        ((GameFonts) MainMenuScreen.instance).nextScreen = nextScreen;
    }

    /**
     * Recomputes rankings and statistics, then copies the round's ranking columns back into
     * catchWeights before showing the about screen. Entry [i][j] takes rankings[i][j + 1]; the
     * last row and last column of catchWeights are left as they are.
     */
    private static void advanceRound() {
        computeRankings();
        computeWeightStats();
        for (int i = 0; i < FishingEngine.catchWeights.length - 1; ++i) {
            for (int j = 0; j < FishingEngine.catchWeights[i].length - 1; ++j) {
                FishingEngine.catchWeights[i][j] = GameSequence.rankings[i][j + 1];
            }
        }
        MainMenuScreen.instance.showAbout();
    }

    /**
     * True only in summary state 6 while competitionIndex is below 5; paint uses it to choose the
     * celebration drawing.
     */
    public static boolean isIntermission() {
        return GameSequence.state == 6 && GameSequence.competitionIndex < 5;
    }

    private static void computeRankings() {
        // One row per slot of the round, holding the competitor index, the biggest single catch
        // and a taken flag. catchWeights must not have more entries than roundSizes[round].
        final int[][] array = new int[roundSizes[round]][3];
        int bestCompetitor = 0;
        int bestSlot = 0;
        for (int i = 0; i < FishingEngine.catchWeights.length; ++i) {
            final int biggestCatch = FishingEngine.maxOfArray(FishingEngine.catchWeights[i]);
            array[i][0] = i;
            array[i][1] = biggestCatch;
            array[i][2] = 0;
        }
        // The player, entry 0, always takes the first row whatever their catch; the selection
        // below considers entries 1 onward only.
        GameSequence.rankings[0][0] = array[0][0];
        GameSequence.rankings[0][GameSequence.round + 1] = array[0][1];
        // rank fills rows 1 through rankings.length - 2, that is 1 to 28, and best restarts at 0
        // for each pass.
        int rank = 1;
        int best = 0;
        // Selection by largest catch: each pass marks the chosen entry as taken
        while (rank < GameSequence.rankings.length - 1) {
            for (int j = 1; j < array.length; ++j) {
                // Because of >=, the later index wins a tie: entries 3 and 7 both at 12 put 7
                // first.
                if (array[j][1] >= best && array[j][2] == 0) {
                    bestCompetitor = array[bestSlot = j][0];
                    best = array[j][1];
                }
            }
            array[bestSlot][2] = 1;
            GameSequence.rankings[rank][0] = bestCompetitor;
            GameSequence.rankings[rank][GameSequence.round + 1] = best;
            ++rank;
            best = 0;
        }
    }

    private static void computeWeightStats() {
        // All statistics are zeroed first, so playerRank stays 0 if no sorted total matches the
        // player's.
        GameSequence.bestWeight = 0;
        GameSequence.averageWeight = 0;
        GameSequence.totalFish = 0;
        GameSequence.totalWeight = 0;
        GameSequence.medianWeight = 0;
        GameSequence.playerRank = 0;
        GameSequence.dayPrize = 0;
        // One slot per competitor for their total weight, sized by the round.
        final int[] array = new int[roundSizes[round]];
        for (int i = 0; i < FishingEngine.catchWeights.length; ++i) {
            final int weight = FishingEngine.sumArray(FishingEngine.catchWeights[i]);
            array[i] = weight;
            GameSequence.totalWeight += weight;
            GameSequence.totalFish += FishingEngine.countPositive(FishingEngine.catchWeights[i]);
        }
        final int playerWeight = FishingEngine.sumArray(FishingEngine.catchWeights[0]);
        // Integer division comes first: a total of 100 gives 100 / 16 = 6, times a pay rate of 5 =
        // 30.
        GameSequence.dayPrize = playerWeight / 16 * GameSequence.payRates[GameSequence.competitionIndex];
        // The average divides by the round's slot count, so a 5000 total over 50 slots gives 100.
        GameSequence.averageWeight = GameSequence.totalWeight / GameSequence.roundSizes[GameSequence.round];
        FishingEngine.shellSort(array, null, false, null);
        // After the sort, the best weight is read from index 0 and the median from index size / 2
        // - 1, which is index 24 of 50 or index 4 of 10.
        GameSequence.bestWeight = array[0];
        GameSequence.medianWeight = array[GameSequence.roundSizes[GameSequence.round] / 2 - 1];
        // playerRank becomes the first sorted position holding the player's total, so on a tie the
        // player takes the earliest of the equal positions.
        for (int j = 0; j < array.length; ++j) {
            if (playerWeight == array[j]) {
                GameSequence.playerRank = j;
                return;
            }
        }
    }

    public static void generateFishCatches() {
        // Existing fish are removed before the spot is filled again.
        FishingScreen.gameLogic.clearFish();
        final int selectedSpot = LakeMapScreen.selectedSpot;
        // A visited spot replays the spotTimer[spot] fish types stored by saveCatches instead of
        // rolling new ones.
        if (LakeMapScreen.spotVisited[selectedSpot]) {
            final int spot = selectedSpot;
            final FishingEngine gameLogic = FishingScreen.gameLogic;
            for (int count = LakeMapScreen.spotTimer[spot], i = 0; i < count; ++i) {
                final int savedSpot = spot;
                final int fishType = LakeMapScreen.spotStats[savedSpot][i];
                gameLogic.spawnFish(fishType);
            }
            return;
        }
        final int spot = selectedSpot;
        // On a new spot the catch count lies between the spot's bounds, with the upper bound
        // capped at 18.
        final int catchCount = FishingEngine.randomInRange(GameSequence.fishRanges[spot][0], (GameSequence.fishRanges[spot][1] < 18) ? GameSequence.fishRanges[spot][1] : 18);
        final int[] chances = GameSequence.sizeChances[spot];
        int highestType = 0;
        // highestType is the last type with a non-zero chance: 3 for spot 0 {0,100,50,20,0}, and 4
        // for spot 5 {0,0,100,70,40}.
        for (int t = chances.length - 1; t >= 0; --t) {
            if (chances[t] != 0) {
                highestType = t;
                break;
            }
        }
        FishingScreen.gameLogic.setSpecialType(highestType);
        for (int j = 0; j < catchCount; ++j) {
            // Example for spot 0: a roll of 10 gives type 3 (10 < 20), 35 gives type 2 (35 < 50),
            // and 70 gives type 1.
            final int roll = FishingEngine.randomInRange(0, 99);
            int fishType = 0;
            for (int k = chances.length - 1; k >= 0; --k) {
                if (roll < chances[k]) {
                    fishType = k;
                    break;
                }
            }
            // In the first competition, days 0 and 1 cap the type at 3.
            if (GameSequence.round < 2 && GameSequence.competitionIndex == 0 && fishType > 3) {
                fishType = 3;
            }
            FishingScreen.gameLogic.spawnFish(fishType);
        }
    }

    /**
     * Marks the spot visited and stores the types of every fish whose state is not 3, packed from
     * index 0, with their count in spotTimer. generateFishCatches replays these types on the next
     * visit.
     */
    public static void saveCatches(final int spot) {
        LakeMapScreen.spotVisited[spot] = true;
        final FishingEngine gameLogic = FishingScreen.gameLogic;
        int count = 0;
        for (int i = 0; i < gameLogic.fishCount; ++i) {
            if (gameLogic.fishStates[i] != 3) {
                LakeMapScreen.spotStats[spot][count++] = gameLogic.fishTypes[i];
            }
        }
        LakeMapScreen.spotTimer[spot] = count;
    }

    /**
     * Reads in the same order writeState writes: three ints, then every purchase flag row by row.
     * resetState runs first, so state is 0 and a failed read leaves the remaining fields at their
     * reset values. Barriers are then restored and setBarrierLevel is applied for each level 0
     * through competitionIndex.
     */
    public static void readState(final DataInputStream dataInputStream) {
        resetState();
        try {
            GameSequence.competitionIndex = dataInputStream.readInt();
            GameSequence.round = dataInputStream.readInt();
            GameSequence.totalWinnings = dataInputStream.readInt();
            for (int i = 0; i < ShopScreen.purchased.length; ++i) {
                for (int j = 0; j < ShopScreen.purchased[i].length; ++j) {
                    ShopScreen.purchased[i][j] = dataInputStream.readBoolean();
                }
            }
            LakeMapScreen.restoreBarriers();
            for (int k = 0; k <= GameSequence.competitionIndex; ++k) {
                LakeMapScreen.setBarrierLevel(k);
            }
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The stream layout must match readState. Exceptions are printed, so the stream may be left
     * partly written.
     */
    public static void writeState(final DataOutputStream dataOutputStream) {
        try {
            dataOutputStream.writeInt(GameSequence.competitionIndex);
            dataOutputStream.writeInt(GameSequence.round);
            dataOutputStream.writeInt(GameSequence.totalWinnings);
            for (int i = 0; i < ShopScreen.purchased.length; ++i) {
                for (int j = 0; j < ShopScreen.purchased[i].length; ++j) {
                    dataOutputStream.writeBoolean(ShopScreen.purchased[i][j]);
                }
            }
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Indices 0 to 3 use string table entries 181 to 184; any other index prints the 1-based rank
     * followed by a period, so 4 gives 5.
     */
    private static String rankLabel(final int rank) {
        String s = "";
        switch (rank) {
            case 0: {
                s = "" + StringTable.get(181) + "";
                break;
            }
            case 1: {
                s = "" + StringTable.get(182) + "";
                break;
            }
            case 2: {
                s = "" + StringTable.get(183) + "";
                break;
            }
            case 3: {
                s = "" + StringTable.get(184) + "";
                break;
            }
            default: {
                s = new StringBuffer().append("").append(rank + 1).append(".").toString();
                break;
            }
        }
        return s;
    }

    static {
        final String[] stateNames = new String[]{"Welcome", "CompIntro", "DayIntro", "ResultSummary", "FinalWeighInINTRO", "FinalWeighIn", "CompSummary", "GameOver", "GameComplete"};
        // Sets the same flow values resetState sets, without touching barriers or purchases, and
        // starts with no background image.
        GameSequence.competitionIndex = 0;
        GameSequence.round = 0;
        GameSequence.totalWinnings = 0;
        GameSequence.backgroundImage = null;
        GameSequence.fishing = false;
        GameSequence.state = 0;
    }
}
