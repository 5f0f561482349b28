/*
 * Runs a fishing competition of five rounds, with three days in each round, as one game state, and
 * decides which text screen is shown and when a day's fishing field starts. The static fields
 * round, day, state, totalMoney and the score temporaries are shared with the rest of the game.
 * Each frame, update reads the confirm key and picks the next screen from state. showScreen then
 * fills the top panel and the popup's bottom panel before it stores the new state. When a day
 * ends, buildRankings and computeScores rank the field by weight and set the player's place and
 * prize, and update uses these to decide whether the player goes on, moves to the next round or is
 * out. save and load write and read progress in a fixed order.
 */
package unnamed;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main controller for the fishing event flow.
 */
public final class GameSequence extends GameState {
    /* ============================================================
     * Game Progress
     * ============================================================ */

    public static int round = 0;
    /**
     * Day within the current round, from 0 to 2. It indexes fieldSizes, qualifyLimits and
     * roundLengths, and the second level of competitorData and timeLimits. round, above, counts
     * from 0 to 4; when update raises it to 5, the final screen follows.
     */
    public static int day = 0;
    /**
     * Money won so far. showSummary adds each day's prize and getDayResultText adds the final-day
     * place prize. It is saved and loaded together with round and day.
     */
    public static int totalMoney = 0;
    /**
     * Loaded in enter and set back to null in exit. While it is null, paint clears the screen to
     * black instead of drawing it.
     */
    public static Image backgroundImage = null;

    /* ============================================================
     * UI Components
     * ============================================================ */

    private static MessageBox topPanel;
    /**
     * Popup added to layer 1 in setupSequences. Its box is also bottomPanel, so clearing or
     * filling bottomPanel changes the popup's text.
     */
    public static Popup scene;
    private static MessageBox bottomPanel;

    /**
     * Both fonts are taken from Fonts in the constructor. topStyle is also used for the place
     * label in showGameOver.
     */
    private static GameFont topStyle;
    private static GameFont bottomStyle;

    /* ============================================================
     * State
     * ============================================================ */

    public static boolean competing = false;
    /**
     * Current screen as stored by showScreen: 0 round message, 1 showDayIntro, 2 day message, 3
     * showSummary, 4 fixed message, 5 advanceRanking, 6 showCompSummary, 7 showGameOver, 8
     * showFinalWelcome. onTimeUp and setPlaceIndex also set it directly, and update, enter,
     * updateAudio and isDayIntro branch on it.
     */
    public static int state = 0;

    /* ============================================================
     * Static Data
     * ============================================================ */
    public static final int[][] timeLimits = {
            {180, 180, 180, 180},
            {180, 180, 180, 180},
            {180, 180, 180, 180},
            {180, 180, 180, 180},
            {180, 180, 180, 180},
    };

    // Thresholds per slot: a roll of 0..99 picks the highest index whose threshold is above it
    private static final int[][] outcomeWeights = {
            {0, 100, 50, 20, 0},
            {0, 100, 80, 40, 0},
            {0, 100, 80, 40, 0},
            {0, 100, 40, 10, 0},
            {100, 40, 10, 0, 0},
            {0, 0, 100, 70, 40},
            {0, 0, 100, 80, 40},
            {0, 0, 100, 90, 70},
    };
    // {min, max} number of entries generated per slot
    private static final int[][] competitorCounts = {
            {4, 8},
            {6, 8},
            {6, 12},
            {6, 12},
            {5, 12},
            {5, 12},
            {5, 12},
            {5, 12},
    };

    /**
     * Competitor dataset in binary form.
     * Row index is round, column index is day.
     */
    public static final short[][][] competitorData = new short[5][3][];

    /**
     * Field size per day.
     */
    public static final int[] fieldSizes = {50, 30, 10};

    /**
     * Number of top places per day that qualify for the next day.
     */
    public static final int[] qualifyLimits = {30, 10, 10};

    /**
     * Per-day value passed to the field setup when a day starts.
     */
    public static final int[] roundLengths = {3, 3, 3, 3, 3};

    /**
     * Prize multipliers per round (divided later by 16).
     */
    public static final int[] payoutMultipliers = {5, 5, 5, 5, 5};

    /**
     * Prize money by final place (25 places).
     */
    public static final int[] prizeTable = {
            1000,
            800,
            700,
            600,
            500,
            450,
            400,
            350,
            300,
            250,
            200,
            150,
            100,
            100,
            100,
            100,
            100,
            50,
            50,
            50,
            50,
            50,
            50,
            50,
            50
    };

    /* ============================================================
     * Rankings
     * ============================================================ */

    public static int[][] rankings = new int[fieldSizes[1]][4];

    /* ============================================================
     * Temporary Data
     * ============================================================ */

    private static int bestScore = 0;
    /**
     * Temporaries filled by computeScores. averageScore is the summed weight divided by the field
     * size, totalScore is the summed fish count and scoreSum is the summed weight. medianScore and
     * bestScore are read from the sorted weights.
     */
    private static int averageScore = 0;
    private static int totalScore = 0;
    private static int scoreSum = 0;
    private static int medianScore = 0;
    /**
     * Zero-based finishing place of the player. computeScores sets it from the sorted weights and
     * setPlaceIndex sets it from outside; a value of 0 is shown as place 1.
     */
    private static int placeIndex = 0;
    /**
     * Day prize from computeScores, which getDayResultText raises on the final day. startDay also
     * reads it to choose which screen to open.
     */
    private static int prize = 0;
    /**
     * Makes sure getDayResultText adds the place prize only once per round. It is cleared by reset
     * and when update moves to the next round.
     */
    private static boolean placePrizeAdded = false;

    public static final boolean isCompeting() {
        return competing;
    }

    /**
     * Maps a round index from 0 to 4 to its title string and gives an empty string for any other
     * index. The empty-string concatenations only turn the result into a String.
     */
    public static final String getIntroTitle(int index) {
        switch (index) {
            case 0:
                return "" + Strings.get(335) + "";
            case 1:
                return "" + Strings.get(336) + "";
            case 2:
                return "" + Strings.get(337) + "";
            case 3:
                return "" + Strings.get(338) + "";
            case 4:
                return "" + Strings.get(339) + "";
            default:
                return "";
        }
    }

    /**
     * Subtitle for the same round index, which showDayIntro shows between asterisks. Indexes
     * outside 0 to 4 give an empty string.
     */
    public static final String getIntroSubtitle(int index) {
        switch (index) {
            case 0:
                return "" + Strings.get(340) + "";
            case 1:
                return "" + Strings.get(341) + "";
            case 2:
                return "" + Strings.get(342) + "";
            case 3:
                return "" + Strings.get(343) + "";
            case 4:
                return "" + Strings.get(344) + "";
            default:
                return "";
        }
    }

    /**
     * On day 2 this adds the place prize to prize and totalMoney once per round, so calling it
     * again does not count the money again. The text indexes prizeTable[placeIndex], which
     * has only 25 entries.
     */
    public static final String getDayResultText(int index) {
        if (day == 2 && !placePrizeAdded)//Final day Money Summary Prize + Total Prize
        {
            if (placeIndex < 25) {
                prize += prizeTable[placeIndex];
                totalMoney += prizeTable[placeIndex];
            }
            placePrizeAdded = true;
        }
        // showCompSummary calls this with the round index, not the day. Rounds 0 to 3 add the
        // place prize line, and round 4 gives only its text.
        switch (index) {
            case 0:
                return "" + Strings.get(183) + "" + "\n\n" + "" + Strings.get(371) + ": $" + prizeTable[placeIndex] + "\n\n";
            case 1:
                return "" + Strings.get(184) + "" + "\n\n" + "" + Strings.get(371) + ": $" + prizeTable[placeIndex] + "\n\n";
            case 2:
                return "" + Strings.get(185) + "" + "\n\n" + "" + Strings.get(371) + ": $" + prizeTable[placeIndex] + "\n\n";
            case 3:
                return "" + Strings.get(186) + "" + "\n\n" + "" + Strings.get(371) + ": $" + prizeTable[placeIndex] + "\n\n";
            case 4:
                return "" + Strings.get(187) + "" + "\n\n";
            default:
                return "";
        }
    }

    /**
     * The first four places have their own labels. Any later index becomes its one-based number
     * followed by a dot; for example, index 9 gives "10.".
     */
    public static final String getPlaceLabel(int index) {
        switch (index) {
            case 0:
                return "" + Strings.get(188) + "";
            case 1:
                return "" + Strings.get(189) + "";
            case 2:
                return "" + Strings.get(190) + "";
            case 3:
                return "" + Strings.get(191) + "";
            default:
                return "" + (index + 1) + ".";
        }
    }

    /**
     * Ten fixed labels for indexes 0 to 9, which matches getCompetitorSlots. Any other index gives
     * an empty string.
     */
    public static final String getCompetitorLabel(int index) {
        switch (index) {
            case 0:
                return "" + Strings.get(251) + "";
            case 1:
                return "" + Strings.get(252) + "";
            case 2:
                return "" + Strings.get(253) + "";
            case 3:
                return "" + Strings.get(254) + "";
            case 4:
                return "" + Strings.get(255) + "";
            case 5:
                return "" + Strings.get(256) + "";
            case 6:
                return "" + Strings.get(257) + "";
            case 7:
                return "" + Strings.get(258) + "";
            case 8:
                return "" + Strings.get(259) + "";
            case 9:
                return "" + Strings.get(260) + "";
            default:
                return "";
        }
    }

    // Number of labels provided by getCompetitorLabel
    public static final int getCompetitorSlots() {
        return 10;
    }

    /**
     * Tip text for indexes 0 to 13, which matches the 14 returned by getTipCount.
     */
    public static final String getTipText(int index) {
        switch (index) {
            case 0:
                return "" + Strings.get(261) + "";
            case 1:
                return "" + Strings.get(262) + "";
            case 2:
                return "" + Strings.get(263) + "";
            case 3:
                return "" + Strings.get(264) + "";
            case 4:
                return "" + Strings.get(265) + "";
            case 5:
                return "" + Strings.get(266) + "";
            case 6:
                return "" + Strings.get(267) + "";
            case 7:
                return "" + Strings.get(268) + "";
            case 8:
                return "" + Strings.get(269) + "";
            case 9:
                return "" + Strings.get(270) + "";
            case 10:
                return "" + Strings.get(271) + "";
            case 11:
                return "" + Strings.get(272) + "";
            case 12:
                return "" + Strings.get(273) + "";
            case 13:
                return "" + Strings.get(274) + "";
            default:
                return "";
        }
    }

    public static final int getTipCount() {
        return 14;
    }

    /* ============================================================
     * Constructor
     * ============================================================ */

    public GameSequence() {
        // The static panels and fonts are created here, so every screen builder that touches
        // topPanel or bottomPanel needs an instance to exist first. Competitor data is loaded
        // before the panels are put on their layers and before any day can start, because startDay
        // reads competitorData.
        super(2, "GameSequence");

        /* ---------------- Fonts ---------------- */
        topStyle = Fonts.titleFont;
        bottomStyle = Fonts.bodyFont;

        /* ---------------- Top Panel ---------------- */
        topPanel = new MessageBox();
        topPanel.alignment = 1;

        /* ---------------- Scene (Popup) ---------------- */
        scene = new Popup();

        /* The bottom panel is the popup's own message box. */
        bottomPanel = scene.box;
        bottomPanel.alignment = 3;

        /* ---------------- Data Loading ---------------- */
        loadCompetitors();

        /* ---------------- Sequences ---------------- */
        setupSequences();
    }

    /* ============================================================
     * Runtime Methods
     * ============================================================ */

    public final void updateAudio() {
        // Picks a track from state: state 7 gives track 2, states 6 and 8 give track 1, and every
        // other state gives track 0.
        int track;
        switch (state) {
            case 7:
                track = 2;
                break;
            case 6:
            case 8:
                track = 1;
                break;
            default:
                track = 0;
                break;
        }
        // The loop flag comes from GameApp.GAME_LOOP, but tracks 1, 2 and 4 are forced to play
        // once.
        boolean loop = track == -1 ? false : GameApp.GAME_LOOP[track];
        if (track == 1 || track == 2 || track == 4) loop = false;
        // A track starts only when sound is on, the display is not paused and the track differs
        // from the current one. Tracks 1 and 2 also need sfxEnabled and clear it once started, so
        // they are not restarted on later frames until a track 0 start sets it again. For example,
        // entering state 7 plays track 2 once.
        if (Game.soundOn && !GameDisplay.paused && SoundManager.getCurrentTrack() != track) {
            if (track == 1 || track == 2) {
                if (!GameApp.sfxEnabled) return;
                SoundManager.play(0, track, loop, 0, 100);
                GameApp.sfxEnabled = false;
            } else {
                SoundManager.play(0, track, loop, 0, 100);
                GameApp.sfxEnabled = true;
            }
        }
    }

    /**
     * Reads named entries from /competitors.bin and stores each name of the form N_DayD in
     * competitorData[N-1][D-1]; for example, "3_Day2" goes to row 2, column 1. Names that match
     * none of the fifteen forms are skipped, and a null entry leaves its slot null.
     */
    private void loadCompetitors() {
        Vector data = new Vector();
        String[] names = CompetitorLoader.readNames("/competitors.bin", data);
        for (int i = 0; i < names.length; i++) {
            if (names[i].compareTo("1_Day1") == 0) {
                competitorData[0][0] = CompetitorLoader.getEntry(data, i);
                if (competitorData[0][0] == null)
                    continue;
            } else if (names[i].compareTo("1_Day2") == 0) {
                competitorData[0][1] = CompetitorLoader.getEntry(data, i);
                if (competitorData[0][1] == null)
                    continue;
            } else if (names[i].compareTo("1_Day3") == 0) {
                competitorData[0][2] = CompetitorLoader.getEntry(data, i);
                if (competitorData[0][2] == null)
                    continue;
            } else if (names[i].compareTo("2_Day1") == 0) {
                competitorData[1][0] = CompetitorLoader.getEntry(data, i);
                if (competitorData[1][0] == null)
                    continue;
            } else if (names[i].compareTo("2_Day2") == 0) {
                competitorData[1][1] = CompetitorLoader.getEntry(data, i);
                if (competitorData[1][1] == null)
                    continue;
            } else if (names[i].compareTo("2_Day3") == 0) {
                competitorData[1][2] = CompetitorLoader.getEntry(data, i);
                if (competitorData[1][2] == null)
                    continue;
            } else if (names[i].compareTo("3_Day1") == 0) {
                competitorData[2][0] = CompetitorLoader.getEntry(data, i);
                if (competitorData[2][0] == null)
                    continue;
            } else if (names[i].compareTo("3_Day2") == 0) {
                competitorData[2][1] = CompetitorLoader.getEntry(data, i);
                if (competitorData[2][1] == null)
                    continue;
            } else if (names[i].compareTo("3_Day3") == 0) {
                competitorData[2][2] = CompetitorLoader.getEntry(data, i);
                if (competitorData[2][2] == null)
                    continue;
            } else if (names[i].compareTo("4_Day1") == 0) {
                competitorData[3][0] = CompetitorLoader.getEntry(data, i);
                if (competitorData[3][0] == null)
                    continue;
            } else if (names[i].compareTo("4_Day2") == 0) {
                competitorData[3][1] = CompetitorLoader.getEntry(data, i);
                if (competitorData[3][1] == null)
                    continue;
            } else if (names[i].compareTo("4_Day3") == 0) {
                competitorData[3][2] = CompetitorLoader.getEntry(data, i);
                if (competitorData[3][2] == null)
                    continue;
            } else if (names[i].compareTo("5_Day1") == 0) {
                competitorData[4][0] = CompetitorLoader.getEntry(data, i);
                if (competitorData[4][0] == null)
                    continue;
            } else if (names[i].compareTo("5_Day2") == 0) {
                competitorData[4][1] = CompetitorLoader.getEntry(data, i);
                if (competitorData[4][1] == null)
                    continue;
            } else if (names[i].compareTo("5_Day3") == 0) {
                competitorData[4][2] = CompetitorLoader.getEntry(data, i);
            }
        }
        // The temporary vector is emptied after every name has been checked.
        data.removeAllElements();
    }

    /**
     * Layer 0 holds topPanel and layer 1 holds the scene popup. The soft key mode 2 is the same
     * mode most screen builders set.
     */
    private void setupSequences() {
        setLayer(0, 1, 1);
        setLayer(1, 1, 10);

        addToLayer(0, 0, topPanel, 1, 0);
        addToLayer(1, 0, scene, 1, 0);
        ((Fonts) Game.screenManager).softKeyMode = 2;
    }

    /**
     * Resets all competition progress and returns to initial state.
     */
    public static final void reset() {
        // The score temporaries, placeIndex and prize are not changed here. computeScores
        // overwrites them, and the final screen in update sets them to zero.
        day = 0;
        round = 0;
        state = 0;
        totalMoney = 0;
        competing = false;
        placePrizeAdded = false;

        SeasonProgress.clear();
        ShopScreen.reset();
    }

    /**
     * The argument is ignored. Any call moves to state 3, so the next enter builds the day
     * summary.
     */
    public static final void onTimeUp(boolean timedOut) {
        state = 3;
    }

    /**
     * Places 0 to 2, the top three, lead to the round result in state 6. Any later place leads to
     * game over in state 7.
     */
    public static final void setPlaceIndex(int place) {
        placeIndex = place;
        if (placeIndex <= 2) state = 6;
        else state = 7;
    }

    /**
     * Title for days 0 to 2. Any other day gives the text Error.
     */
    public final String getDayTitle() {
        switch (day) {
            case 0:
                return "" + Strings.get(345) + "";
            case 1:
                return "" + Strings.get(346) + "";
            case 2:
                return "" + Strings.get(347) + "";
            default:
                return "Error";
        }
    }

    public final void enter() {
        // Memory is freed before the background image is loaded.
        Application.freeMemory();
        backgroundImage = ImageLoader.load("/competition-screen.png");
        // State 0 with day above 0 is what load leaves, since it resets state to 0 but restores
        // day, so the day message (screen 2) is shown instead of the round message. States 0, 6
        // and 7 rebuild their own screens. State 3 first puts the day title in the top panel,
        // because showSummary leaves the top panel unchanged. The panels of all other states are
        // not rebuilt here.
        if (state == 0 && GameSequence.day > 0)
            showScreen(2);
        else if (state == 0 || state == 7 || state == 6)
            showScreen(state);
        else if (state == 3) {
            topPanel.clear();
            topPanel.addText(topStyle, getDayTitle());
            showScreen(3);
        }
        topPanel.rect.x = 0;
        bottomPanel.rect.x = 0;
        refreshLayout();

        super.enter();

        Fonts.layoutBox(topPanel, 20, 250, 200);
        Fonts.layoutBox(bottomPanel, 17, 400, 500);
    }

    public final void exit() {
        // Dropping the image reference makes paint fall back to the black fill and lets the image
        // be collected.
        backgroundImage = null;
        if (bottomPanel != null) {
            bottomPanel.clear();
        }

        super.exit();
    }

    public final void refreshLayout() {
        super.refreshLayout();
    }

    public final void paint(Graphics g) {
        // isDayIntro is true only in state 6 with round below 5. In that case the scenery, the
        // centred title sprite and the HUD are drawn over black instead of the background image.
        boolean dayIntro = isDayIntro();
        if (backgroundImage == null || dayIntro) {
            g.setColor(0);
            g.fillRect(0, 0, GameDisplay.width, GameDisplay.height);
        }
        if (dayIntro) {
            MatchManager.scenery.draw(g);
            // The shift applies to the whole difference, so x centres the frame. For example,
            // width 240 and frame width 100 give (240 - 100) >> 1 = 70.
            Game.titleSprite.drawFrame(g, 0, GameDisplay.width - Game.titleSprite.getFrameWidth(0) >> 1, GameDisplay.scaleY(8));
            HudRenderer.draw(g, Game.hud);
        } else if (backgroundImage != null) {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT (16 + 4), so the image's top-left corner
            // sits at 0, 0.
            g.drawImage(backgroundImage, 0, 0, 20);
            Draw.shade(g, 0, 0, 0, GameDisplay.width, GameDisplay.height);
        }
        // The superclass paints the layered panels after the background, so they appear on top of
        // it.
        super.paint(g);
    }

    public final void update() {
        boolean confirm = Input.keyPressed(32768);
        boolean back = Input.keyPressed(65536);
        // Audio is checked before the switch, so a state change made below is picked up on the
        // next frame.
        updateAudio();
        switch (state) {
            case 0:
                if (confirm) showScreen(1);
                break;
            case 1:
                if (confirm) showScreen(2);
                break;
            case 2:
                if (confirm) startDay(false);
                break;
            case 3:
                if (confirm) {
                    // On the final day, a catch leads to the ranking step (screen 5). No fish ends
                    // the run with game over.
                    if (GameSequence.day == 2) {
                        if (FishData.fishCount(FishData.competitors[0]) > 0) showScreen(5);
                        else {
                            competing = false;
                            showScreen(7);
                        }
                    } else {
                        // The player drops out when the place index reaches the day's limit or no
                        // fish were caught. Otherwise the day advances and is saved before the
                        // next intro.
                        if (placeIndex >= qualifyLimits[GameSequence.day] || FishData.fishCount(FishData.competitors[0]) <= 0) {
                            competing = false;
                            showScreen(7);
                        } else {
                            // day is raised before saveAll, so the save holds the next day.
                            GameSequence.day++;
                            GameApp.saveAll();
                            showScreen(2);
                        }
                    }
                }
                break;
            case 4:
                if (confirm) showScreen(5);
                break;
            case 6:
                if (confirm) {
                    // Moving to the next round clears day and placePrizeAdded, so the next round
                    // starts on its first day and can add its place prize again. After round 4 the
                    // increment gives 5, and the final screen follows.
                    round++;
                    day = 0;
                    placePrizeAdded = false;
                    if (round != 5) {
                        SeasonProgress.setupRound(round);
                        Game.screenManager.resetRound();
                        GameApp.saveAll();
                        showScreen(1);
                    } else showScreen(8);
                }
                break;
            case 7:
                if (confirm) startDay(true);
                break;
            case 8:
                if (confirm) {
                    // completedOnce is set before saveAll so that it is stored. Slot 0 is then
                    // deleted and the front-end menu is opened.
                    GameSequence.bestScore = 0;
                    GameSequence.averageScore = 0;
                    GameSequence.totalScore = 0;
                    GameSequence.scoreSum = 0;
                    GameSequence.medianScore = 0;
                    GameSequence.placeIndex = 0;
                    GameSequence.prize = 0;
                    Game.completedOnce = true;
                    GameApp.saveAll();
                    GameApp.deleteSlot(0);
                    Game.showMenu = true;
                    Game.gameActive = false;
                    competing = false;
                    ((Fonts) GameApp.gameScreen).setStates((Input) Game.frontEndState, (Input) null);
                    ((Fonts) GameApp.gameScreen).open(Game.frontEndMenu, false);
                }
                break;
            default:
                break;
        }
        // Any confirm or back press requests a repaint, even in states where it changed nothing.
        if (confirm || back) GameDisplay.requestRepaint();
    }

    /**
     * The content for newState is built first and state is stored only afterwards, so the builders
     * still see the previous state.
     */
    private void showScreen(int newState) {
        String s = "";
        switch (newState) {
            case 0:
                // Rounds 3 and 4 have no string here and leave the body empty.
                switch (round) {
                    case 0:
                        s = "" + Strings.get(349) + "";
                        break;
                    case 1:
                        s = "" + Strings.get(350) + "";
                        break;
                    case 2:
                        s = "" + Strings.get(351) + "";
                        break;
                }
                showMessage(getDayTitle(), s, 3);
                break;
            case 1:
                showDayIntro();
                break;
            case 2:
                s = "";
                // Day 0 gets its own message; later days share one.
                if (GameSequence.day == 0) {
                    s = "" + Strings.get(361)
                            + ": "
                            + " "
                            + Strings.get(362)
                            + "\n";
                } else {
                    s = "" + Strings.get(364)
                            + "\n";
                }
                showMessage(getDayTitle(), s, 2);
                break;
            case 3:
                showSummary();
                break;
            case 4:
                showMessage(
                        "" + Strings.get(359) + "",
                        "" + Strings.get(326) + "\n\n"
                                + Strings.get(327) + "\n\n"
                                + Strings.get(328) + "\n",
                        2
                );
                break;
            case 5:
                advanceRanking();
                break;
            case 6:
                // The HUD is reset before the round result, because paint draws the HUD in state
                // 6.
                HudRenderer.reset();
                showCompSummary();
                break;
            case 7:
                competing = false;
                showGameOver();
                break;
            case 8:
                showFinalWelcome();
                break;
        }
        refreshLayout();
        state = newState;
        GameDisplay.requestRepaint();
    }


    /**
     * The field size comes from fieldSizes[day] and the competitor entry from
     * competitorData[round][day]. For example, day 0 of round 1 uses 50 slots and the entry loaded
     * as 2_Day1.
     */
    public final void startDay(boolean restart) {
        Application.freeMemory();
        try {
            GameApp.menuScreen.reset();
            // Set up the field for this day
            FishData.setupField(fieldSizes[day], competitorData[round][day], roundLengths[day]);
            // Times are multiplied by 1000, so a limit of 180 becomes 180000.
            MatchManager.timeLimit = timeLimits[round][day] * 1000;
            GameApp.menuScreen.timer = 0;
            MatchManager.setMessage("");
            competing = true;
            SeasonProgress.beginDay();
            // If the last computeScores left no prize, the fishing screen is reset and opened.
            // Otherwise the resume screen is opened.
            if (prize <= 0) {
                GameApp.menuScreen.prepare();
                Game.screenManager.fishingScreen.reset();
                ((Fonts) Game.screenManager).open(Game.screenManager.fishingScreen, true);
            } else ((Fonts) Game.screenManager).open(Game.screenManager.resumeScreen, true);
        } catch (Exception e) {
            // Any exception is printed and swallowed. Whatever was set before it, such as
            // competing, stays in place.
            e.printStackTrace();
        }
    }

    public final void showSummary() {
        // Rankings and scores are rebuilt before any text, because the lines below read
        // placeIndex, prize, bestScore, medianScore and averageScore.
        int playerWeight = FishData.totalWeight(FishData.competitors[0]);
        buildRankings();
        computeScores();

        bottomPanel.clear();
        bottomPanel.addText(
                bottomStyle,
                ""
                        + Strings.get(367)
                        + ": "
                        + FishData.fishCount(FishData.competitors[0])
                        + " " + Strings.get(368)
                        + "\n" + Strings.get(369)
                        + ": "
                        + MatchManager.formatWeight(playerWeight)
                        + "\n\n"
        );
        bottomPanel.addText(
                bottomStyle,
                ""
                        + Strings.get(370)
                        + ": "
                        + (placeIndex + 1)
                        + "\n"
        );
        bottomPanel.addText(
                bottomStyle,
                ""
                        + Strings.get(371)
                        + ": $" + prize
                        + "\n\n"
        );
        // Each call adds the day prize to totalMoney again, so the summary must be built only once
        // per day.
        totalMoney += prize;

        bottomPanel.addText(
                bottomStyle,
                ""
                        + Strings.get(372)
                        + ": "
                        + MatchManager.formatWeight(bestScore)
                        + "\n"
        );
        bottomPanel.addText(
                bottomStyle,
                ""
                        + Strings.get(373)
                        + ": "
                        + MatchManager.formatWeight(medianScore)
                        + "\n"
        );
        bottomPanel.addText(
                bottomStyle,
                ""
                        + Strings.get(374)
                        + ": "
                        + MatchManager.formatWeight(averageScore)
                        + "\n"
        );
        refreshLayout();
        ((Fonts) Game.screenManager).softKeyMode = 2;
    }

    public final void showDayIntro() {
        topPanel.clear();
        topPanel.addText(
                topStyle,
                getIntroTitle(round)
        );

        bottomPanel.clear();

        // qualifyLimits[day] is placed in the text; for example, it is 30 on day 0.
        String introInfo = "** " + getIntroSubtitle(round) + " **\n\n"
                + "" + Strings.get(354) + "\n"
                + "" + Strings.get(355) + " " + qualifyLimits[day] + " " + Strings.get(356) + "\n"
                + "" + Strings.get(357) + "\n\n";
        bottomPanel.addText(
                bottomStyle,
                introInfo
        );
        refreshLayout();
        ((Fonts) Game.screenManager).softKeyMode = 2;
    }

    public final void showCompSummary() {
        bottomPanel.clear();

        // The text starts below the title sprite plus one line of body text, because paint draws
        // the sprite near the top in state 6.
        bottomPanel.rect.y = (short) (Game.titleSprite.getFrameHeight(0) + bottomStyle.getHeight());

        bottomPanel.addText(
                bottomStyle,
                getDayResultText(round) + "\n"
        );
        refreshLayout();
        ((Fonts) Game.screenManager).softKeyMode = 2;
    }

    public final void showFinalWelcome() {
        topPanel.clear();
        topPanel.addText(
                topStyle,
                "" + Strings.get(172) + ""
        );

        bottomPanel.clear();
        bottomPanel.addText(
                bottomStyle,
                "\n" + Strings.get(174) + "\n\n"
        );
        // The extra line appears only before the game has been completed once. The state 8 branch
        // in update sets completedOnce after this screen.
        if (!Game.completedOnce)
            bottomPanel.addText(
                    bottomStyle,
                    "" + Strings.get(175) + "\n\n"
            );

        refreshLayout();
        ((Fonts) Game.screenManager).softKeyMode = 2;
    }

    public final void showGameOver() {
        topPanel.clear();
        topPanel.addText(
                topStyle,
                "" + Strings.get(170) + ""
        );

        bottomPanel.clear();
        // The place label and its text are skipped only when the run ends on the final day with
        // fish caught. In every other case the place is shown.
        if (GameSequence.day != 2 || FishData.fishCount(FishData.competitors[0]) == 0) {
            bottomPanel.addText(
                    topStyle,
                    getPlaceLabel(placeIndex) + "\n\n"
            );

            bottomPanel.addText(
                    bottomStyle,
                    "\n" + Strings.get(173) + "\n\n"
            );
        }

        bottomPanel.addText(
                bottomStyle,
                "" + Strings.get(171) + "\n\n"
        );
        bottomPanel.addText(
                bottomStyle,
                "" + Strings.get(182) + "\n"
        );

        refreshLayout();
        ((Fonts) Game.screenManager).softKeyMode = 2;
    }

    /**
     * mode becomes softKeyMode; the screen builders pass 2 or 3.
     */
    public final void showMessage(String title, String body, int mode) {
        topPanel.clear();
        topPanel.addText(topStyle, title);

        bottomPanel.clear();
        bottomPanel.addText(bottomStyle, body);

        refreshLayout();
        ((Fonts) Game.screenManager).softKeyMode = mode;
    }

    /**
     * Rankings are rebuilt first. Each competitor row then takes the ranking row of the same index
     * without its id column, so competitors[i][j] gets rankings[i][j + 1]. The loops skip the last
     * row and the last column of competitors.
     */
    public final void advanceRanking() {
        buildRankings();
        computeScores();
        for (int i = 0; i < FishData.competitors.length - 1; i++)
            for (int j = 0; j < FishData.competitors[i].length - 1; j++)
                FishData.competitors[i][j] = rankings[i][j + 1];
        Game.screenManager.refresh();
    }

    public final boolean isDayIntro() {
        if (state == 6 && round < 5)
            return true;
        return false;
    }

    /**
     * Each entry holds an index, its rank score and a taken flag. The player, entry 0, is fixed in
     * row 0. Each later pass scans entries 1 onward for the highest untaken score, where >= lets a
     * later equal score win. It marks that entry as taken and writes its id and score into the
     * next row, in column day + 1. Rows are filled while rank is below rankings.length - 1, so
     * with 30 rows that is rows 1 to 28.
     */
    private static void buildRankings() {

        int[][] entries = new int[fieldSizes[day]][3];
        int bestIndex = 0;
        int rank = 0;
        int bestId = 0;

        // FishData.competitors must not have more rows than fieldSizes[day], or the writes into
        // entries go past its end.
        for (int i = 0; i < FishData.competitors.length; i++) {
            int score = FishData.rankScore(FishData.competitors[i]);
            entries[i][0] = i;
            entries[i][1] = score;
            entries[i][2] = 0;
        }

        // The player (entry 0) always takes the first row
        rankings[0][0] = entries[0][0];
        rankings[0][day + 1] = entries[0][1];
        rank++;
        int best = 0;
        while (rank < rankings.length - 1) {
            for (int i = 1; i < entries.length; i++) {
                if (entries[i][1] >= best && entries[i][2] == 0) {
                    bestId = entries[i][0];
                    best = entries[i][1];
                    bestIndex = i;
                }
            }
            entries[bestIndex][2] = 1;

            rankings[rank][0] = bestId;
            rankings[rank][day + 1] = best;
            rank++;
            best = 0;
        }
    }

    /**
     * Recomputes every temporary from FishData.competitors; rankings are not read.
     */
    private static void computeScores() {
        int weight = 0;

        bestScore = 0;
        averageScore = 0;
        totalScore = 0;
        scoreSum = 0;
        medianScore = 0;
        placeIndex = 0;
        prize = 0;

        int[] weights = new int[fieldSizes[day]];
        for (int i = 0; i < FishData.competitors.length; i++) {
            weight = FishData.totalWeight(FishData.competitors[i]);
            weights[i] = weight;
            scoreSum += weight;
            totalScore += FishData.fishCount(FishData.competitors[i]);
        }

        weight = FishData.totalWeight(FishData.competitors[0]);
        // The prize uses integer division. A weight of 1000 gives 1000 / 16 = 62, times 5 = 310,
        // and any weight below 16 gives 0.
        prize = (weight / 16) * payoutMultipliers[round];
        // The average divides by the field size, not by the number of competitors.
        averageScore = scoreSum / fieldSizes[day];
        FishData.sort(weights, null, false, null);
        bestScore = weights[0];
        // The median index is half the field size minus one: 50 gives 24, 30 gives 14 and 10 gives
        // 4. weights is sized to the field, so unfilled slots keep 0.
        medianScore = weights[(fieldSizes[day] / 2) - 1];

        // placeIndex is the first slot holding the player's weight, so a competitor tied with the
        // player does not push the player down.
        for (int i = 0; i < weights.length; i++) {
            if (weight == weights[i]) {
                placeIndex = i;
                break;
            }
        }
    }

    /**
     * Fills the shared fish pool for the current slot. A slot already played gets its saved fish
     * back instead of new random ones.
     */
    public final void generateCompetitors() {
        MatchManager.fishPool.clear();
        int index = SeasonProgress.currentSlot;
        if (SeasonProgress.slotPlayed[index]) {
            replayDay(index);
            return;
        }

        // The count is drawn between the slot's minimum and its maximum capped at 18; for example,
        // slot 2 gives a count from 6 to 12.
        int count = FishData.randomRange(competitorCounts[index][0], competitorCounts[index][1] < 18 ? competitorCounts[index][1] : 18);

        int[] tables = outcomeWeights[index];
        // maxCap is the highest index with a non-zero threshold, for example 3 for row {0, 100,
        // 50, 20, 0}. It is stored as the pool's maxType.
        int maxCap = 0;
        for (int k = tables.length - 1; k >= 0; k--) {
            if (tables[k] != 0) {
                maxCap = k;
                break;
            }
        }
        MatchManager.fishPool.maxType = maxCap;

        for (int c = 0; c < count; c++) {
            int weight = FishData.randomRange(0, 99);
            int species = 0;

            // Scanning from the top index down, the first threshold above the roll picks the type.
            // With row 0, a roll of 10 gives 3, 30 gives 2, and 70 or 99 give 1. If no threshold
            // is above the roll, the type stays 0.
            for (int j = tables.length - 1; j >= 0; j--) {
                if (weight < tables[j]) {
                    species = j;
                    break;
                }
            }

            // On days 0 and 1 of round 0, no type above 3 is added.
            if (day < 2 && round == 0 && species > 3) {
                species = 3;
            }

            MatchManager.fishPool.addFish(species);
        }
    }

    /**
     * Marks the slot as played and saves the type of every fish whose state is not 3. The types
     * are packed from index 0 and stored with their count for replayDay.
     */
    public static final void markDayPlayed(int index) {
        SeasonProgress.slotPlayed[index] = true;

        FishData data = MatchManager.fishPool;
        int activeCount = 0;

        for (int i = 0; i < data.count; i++) {
            if (data.fishState[i] != 3) {
                SeasonProgress.savedFish[index][activeCount++] = data.fishType[i];
            }
        }

        SeasonProgress.savedFishCount[index] = activeCount;
    }

    /**
     * Adds the saved types back in their stored order. It does not clear the pool itself;
     * generateCompetitors clears it before calling.
     */
    public static final void replayDay(int index) {
        FishData data = MatchManager.fishPool;

        int count = SeasonProgress.savedFishCount[index];

        for (int i = 0; i < count; i++) {
            data.addFish(SeasonProgress.savedFish[index][i]);
        }
    }

    public static final void load(DataInputStream dis) {
        // reset runs first, so every field not read below starts from its cleared value. This
        // includes state 0, which makes enter show the day message when day is above 0.
        reset();
        try {
            // Reads must follow the order written by save: round, day, totalMoney, then the owned
            // flags row by row.
            round = dis.readInt();
            day = dis.readInt();
            totalMoney = dis.readInt();

            for (int i = 0; i < ShopScreen.owned.length; i++) {
                for (int j = 0; j < ShopScreen.owned[i].length; j++) {
                    ShopScreen.owned[i][j] = dis.readBoolean();
                }
            }

            SeasonProgress.clear();

            // Every round up to and including the loaded one is set up again; for example, round 2
            // sets up rounds 0, 1 and 2.
            for (int r = 0; r <= round; r++) {
                SeasonProgress.setupRound(r);
            }
        } catch (Exception e) {
            // A read failure is printed and swallowed. Fields read before it keep their loaded
            // values.
            e.printStackTrace();
        }
    }

    public static final void save(DataOutputStream dos) {
        // Only round, day, totalMoney and the owned flags are written; state, placeIndex and the
        // score temporaries are not kept.
        try {
            dos.writeInt(round);
            dos.writeInt(day);
            dos.writeInt(totalMoney);

            for (int i = 0; i < ShopScreen.owned.length; i++) {
                for (int j = 0; j < ShopScreen.owned[i].length; j++) {
                    dos.writeBoolean(ShopScreen.owned[i][j]);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
