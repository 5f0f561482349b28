/*
 * Runs a fishing tournament as a screen state machine: process() reads the confirm key each tick
 * and moves through states 0 to 8, and setState() fills the title and body panels with the text
 * for each new state. Static fields hold the progress (round, day 0 to 2, money) shared with the
 * play, shop and save code, and saveState/loadState write and read round, day, money and shop
 * flags in one fixed order. After each day, rankCompetitors and computeStats turn
 * FishingGame.slotHistory into a place, prize and statistics. These decide whether the player goes
 * on, advances a round or loses. Competitor tables come from a CSV resource loaded in the
 * constructor, and boat catches are either rolled from per-boat thresholds or replayed from a
 * recording.
 */
package unnamed;

import com.dorbeno.j2me.lib.gfx.ImageSet;

import com.dorbeno.j2me.lib.gui.layout.TextLayout;

import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.gfx.GfxUtils;
import com.dorbeno.j2me.lib.gfx.ImageSequence;
import com.dorbeno.j2me.lib.gui.BitmapFont;
import com.dorbeno.j2me.lib.gui.layout.CellLayout;
import com.dorbeno.j2me.lib.gui.layout.ScreenLayout;
import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.lib.gui.layout.TextScrollLayout;
import com.dorbeno.j2me.lib.snd.SoundBank;
import com.dorbeno.j2me.lib.util.CSVLoader;
import com.dorbeno.j2me.lib.util.MultiLingual;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// tournament stage manager and menu
public final class GameSequence extends CellLayout {
    /**
     * Number of rounds won so far; advanceRound raises it, and process treats 5 as the finished
     * tournament. It also selects the row of timeLimits, competitorData and bonusMultipliers.
     */
    public static int round = 0;
    /**
     * Day within the current round, 0 to 2; day 2 is the last, where a catch leads to weigh-in and
     * place prizes are paid. It indexes roundSizes, advanceLimits and attempts.
     */
    public static int day = 0;
    /**
     * Money earned over the whole run; showSummary and getSummaryText add to it, it is saved with
     * the progress, and resetGame sets it back to 0.
     */
    public static int totalMoney = 0;
    public static Image backgroundImage = null;

    private static TextScrollLayout titlePanel;
    public static TextScrollLayout dialog;
    private static TextScrollLayout bodyPanel;
    private static BitmapFont titleFont;
    private static BitmapFont bodyFont;

    public static boolean inGame = false;
    /**
     * Current screen state, read by process, updateSound, open and isIntroActive; in this file
     * setState, finishRound, advanceRound and resetGame write it.
     */
    public static int state = 0;

    /**
     * Seconds per day, indexed [round][day]; startGame multiplies by 1000, so 3 * 60 becomes
     * 180000 milliseconds on GameLogic.timeLeft.
     */
    public static final int[][] timeLimits = {
        {3 * 60, 3 * 60, 3 * 60, 3 * 60},
        {3 * 60, 3 * 60, 3 * 60, 3 * 60},
        {3 * 60, 3 * 60, 3 * 60, 3 * 60},
        {3 * 60, 3 * 60, 3 * 60, 3 * 60},
        {3 * 60, 3 * 60, 3 * 60, 3 * 60}
    };
    // species chance thresholds, one row per boat
    private static final int[][] rankWeights = {
        {0, 100, 50, 20, 0},
        {0, 100, 80, 40, 0},
        {0, 100, 80, 40, 0},
        {0, 100, 40, 10, 0},
        {100, 40, 10, 0, 0},
        {0, 0, 100, 70, 40},
        {0, 0, 100, 80, 40},
        {0, 0, 100, 90, 70}
    };
    // min/max catch counts per boat
    private static final int[][] competitorRange = {
        {4, 8},
        {6, 8},
        {6, 12},
        {6, 12},
        {5, 12},
        {5, 12},
        {5, 12},
        {5, 12}
    };
    // preloaded competitor slot data per round and day
    public static final short[][][] competitorData = new short[5][3][];
    /**
     * Competitor slots on each day (50, 30, 10); rankCompetitors, computeStats and startGame index
     * it by day, so day must stay 0 to 2.
     */
    public static final int[] roundSizes = {50, 30, 10};
    /**
     * process ends the game when the zero-based currentPlace is at or above the entry for day 0 or
     * 1, so on day 0 places 0 to 29 go on. The day 2 entry is only shown as text by showDayIntro.
     */
    public static final int[] advanceLimits = {30, 10, 10};
    /**
     * Passed to FishingGame.initSlots, by day, when a day starts.
     */
    public static final int[] attempts = {3, 3, 3, 3, 3};
    /**
     * Per-round factor on the player's prize in computeStats: (weight total / 16) times this
     * value.
     */
    public static final int[] bonusMultipliers = {5, 5, 5, 5, 5};
    /**
     * Prizes for places 0 to 24 on the last day; getSummaryText adds one only when currentPlace is
     * below 25, the length of this array.
     */
    public static final int[] prizeMoney = {1000, 800, 700, 600, 500, 450, 400, 350, 300, 250, 200, 150, 100, 100, 100, 100, 100, 50, 50, 50, 50, 50, 50, 50, 50};
    /**
     * One row per ranked position, sized by the day 1 count of 30; column 0 holds the slot index
     * and columns 1 to 3 the best value that slot had on days 0, 1 and 2.
     */
    public static int[][] rankings = new int[roundSizes[1]][4];
    private static int topValue = 0;
    private static int averageValue = 0;
    private static int totalValue = 0;
    private static int sumValue = 0;
    private static int medianValue = 0;
    private static int currentPlace = 0;
    /**
     * The player's day prize set by computeStats; startGame pushes the shop instead of the play
     * screen while it is positive.
     */
    private static int prize = 0;

    public static final boolean isInGame() {
        return inGame;
    }

    /**
     * Names rounds 0 to 4; any other index gives an empty string.
     */
    public static final String getStageName(int index) {
        switch (index) {
            case 0:
                return "" + MultiLingual.get(334) + "";
            case 1:
                return "" + MultiLingual.get(335) + "";
            case 2:
                return "" + MultiLingual.get(336) + "";
            case 3:
                return "" + MultiLingual.get(337) + "";
            case 4:
                return "" + MultiLingual.get(338) + "";
            default:
                return "";
        }
    }

    public static final String getStageDescription(int index) {
        switch (index) {
            case 0:
                return "" + MultiLingual.get(339) + "";
            case 1:
                return "" + MultiLingual.get(340) + "";
            case 2:
                return "" + MultiLingual.get(341) + "";
            case 3:
                return "" + MultiLingual.get(342) + "";
            case 4:
                return "" + MultiLingual.get(343) + "";
            default:
                return "";
        }
    }

    /**
     * Builds the text for a finished round, indexed by round - 1. On the last day each call adds
     * the place's prize to both prize and totalMoney, so the money changes on every call, not only
     * the first; places 25 and above add nothing.
     */
    public static final String getSummaryText(int index) {
        // accumulate prize money on final day
        if (day == 2) {
            if (currentPlace < 25) {
                prize += prizeMoney[currentPlace];
                totalMoney += prizeMoney[currentPlace];
            }
        }

        // Cases 0 to 3 print prizeMoney[currentPlace] directly, so they need currentPlace below
        // 25; case 4, the final round, has no prize line.
        switch (index) {
            case 0:
                return "" + MultiLingual.get(182) + "" + "\n\n" + "" + MultiLingual.get(370) + ": $" + prizeMoney[currentPlace] + "\n\n";
            case 1:
                return "" + MultiLingual.get(183) + "" + "\n\n" + "" + MultiLingual.get(370) + ": $" + prizeMoney[currentPlace] + "\n\n";
            case 2:
                return "" + MultiLingual.get(184) + "" + "\n\n" + "" + MultiLingual.get(370) + ": $" + prizeMoney[currentPlace] + "\n\n";
            case 3:
                return "" + MultiLingual.get(185) + "" + "\n\n" + "" + MultiLingual.get(370) + ": $" + prizeMoney[currentPlace] + "\n\n";
            case 4:
                return "" + MultiLingual.get(186) + "" + "\n\n";
            default:
                return "";
        }
    }

    public static final String getPlaceLabel(int index) {
        switch (index) {
            case 0:
                return "" + MultiLingual.get(187) + "";
            case 1:
                return "" + MultiLingual.get(188) + "";
            case 2:
                return "" + MultiLingual.get(189) + "";
            case 3:
                return "" + MultiLingual.get(190) + "";
            default:
                // Places 0 to 3 have their own localized text; any other place is shown one-based,
                // so index 4 becomes "5." because index + 1 is added as numbers before the dot is
                // appended.
                return index + 1 + ".";
        }
    }

    public static final String getMenuLabel(int index) {
        switch (index) {
            case 0:
                return "" + MultiLingual.get(250) + "";
            case 1:
                return "" + MultiLingual.get(251) + "";
            case 2:
                return "" + MultiLingual.get(252) + "";
            case 3:
                return "" + MultiLingual.get(253) + "";
            case 4:
                return "" + MultiLingual.get(254) + "";
            case 5:
                return "" + MultiLingual.get(255) + "";
            case 6:
                return "" + MultiLingual.get(256) + "";
            case 7:
                return "" + MultiLingual.get(257) + "";
            case 8:
                return "" + MultiLingual.get(258) + "";
            case 9:
                return "" + MultiLingual.get(259) + "";
            default:
                return "";
        }
    }

    /**
     * Must match the cases in getMenuLabel, 0 to 9.
     */
    public static final int getMenuCount() {
        return 10;
    }

    public static final String getInfoLabel(int index) {
        switch (index) {
            case 0:
                return "" + MultiLingual.get(260) + "";
            case 1:
                return "" + MultiLingual.get(261) + "";
            case 2:
                return "" + MultiLingual.get(262) + "";
            case 3:
                return "" + MultiLingual.get(263) + "";
            case 4:
                return "" + MultiLingual.get(264) + "";
            case 5:
                return "" + MultiLingual.get(265) + "";
            case 6:
                return "" + MultiLingual.get(266) + "";
            case 7:
                return "" + MultiLingual.get(267) + "";
            case 8:
                return "" + MultiLingual.get(268) + "";
            case 9:
                return "" + MultiLingual.get(269) + "";
            case 10:
                return "" + MultiLingual.get(270) + "";
            case 11:
                return "" + MultiLingual.get(271) + "";
            case 12:
                return "" + MultiLingual.get(272) + "";
            case 13:
                return "" + MultiLingual.get(273) + "";
            default:
                return "";
        }
    }

    /**
     * Must match the cases in getInfoLabel, 0 to 13.
     */
    public static final int getInfoCount() {
        return 14;
    }

    /**
     * setup the tournament scene and its sub-panels
     */
    public GameSequence() {
        super(2);

        titleFont = ScreenStack.font;
        bodyFont = ScreenStack.fontSmall;

        titlePanel = new TextScrollLayout();
        titlePanel.textLayout.iLayoutFlags = 1;
        dialog = new TextScrollLayout();
        // bodyPanel and dialog are one object, so text written through either appears in the lower
        // cell set by initPanels.
        bodyPanel = dialog;
        bodyPanel.textLayout.iLayoutFlags = 3;

        // The competitor tables must be filled before any startGame call reads competitorData.
        loadCompetitors();
        initPanels();
    }

    /**
     * Chooses the music for the current state: track 1 for states 6 and 8, track 2 for state 7,
     * track 0 otherwise. Called on every process tick, it starts playback only when channel 0 is
     * not already on that track, sound is on and no pause dialog is shown.
     */
    public final void updateSound() {
        int track;

        switch (state) {
            case 6:
            case 8:
                track = 1;
                break;
            case 7:
                track = 2;
                break;
            default:
                track = 0;
                break;
        }

        boolean loop = track == -1 ? false : GameApp.trackLoops[track];

        if (GameSettings.soundOn && !BaseScreen.pauseDialogShown && SoundBank.currentSound[0] != track) {
            // Track 1 plays only while trackResumable is set and then clears it, and any other
            // track sets it again, so track 1 starts at most once between plays of other tracks.
            if (track == 1) {
                if (GameApp.trackResumable) {
                    SoundBank.play(0, track, loop, 0);
                    GameApp.trackResumable = false;
                }
            } else {
                SoundBank.play(0, track, loop, 0);
                GameApp.trackResumable = true;
            }
        }
    }

    /**
     * Reads the competitor CSV and files each named table "R_DayD" under competitorData[R - 1][D -
     * 1], so "2_Day3" goes to [1][2]. A table that is absent leaves its entry null.
     */
    private void loadCompetitors() {
        Vector tags = new Vector();
        String[] tracks = CSVLoader.loadCSV("/competitors.bin", tags);
        short[] data;

        for (int i = 0; i < tracks.length; i++) {
            if (tracks[i].compareTo("1_Day1") == 0) {
                competitorData[0][0] = data = CSVLoader.getCSVShortArray(tags, i);
                if (data == null) {
                }
            } else if (tracks[i].compareTo("1_Day2") == 0) {
                competitorData[0][1] = data = CSVLoader.getCSVShortArray(tags, i);
                if (data == null) {
                }
            } else if (tracks[i].compareTo("1_Day3") == 0) {
                competitorData[0][2] = data = CSVLoader.getCSVShortArray(tags, i);
                if (data == null) {
                }
            } else if (tracks[i].compareTo("2_Day1") == 0) {
                competitorData[1][0] = data = CSVLoader.getCSVShortArray(tags, i);
                if (data == null) {
                }
            } else if (tracks[i].compareTo("2_Day2") == 0) {
                competitorData[1][1] = data = CSVLoader.getCSVShortArray(tags, i);
                if (data == null) {
                }
            } else if (tracks[i].compareTo("2_Day3") == 0) {
                competitorData[1][2] = data = CSVLoader.getCSVShortArray(tags, i);
                if (data == null) {
                }
            } else if (tracks[i].compareTo("3_Day1") == 0) {
                competitorData[2][0] = data = CSVLoader.getCSVShortArray(tags, i);
                if (data == null) {
                }
            } else if (tracks[i].compareTo("3_Day2") == 0) {
                competitorData[2][1] = data = CSVLoader.getCSVShortArray(tags, i);
                if (data == null) {
                }
            } else if (tracks[i].compareTo("3_Day3") == 0) {
                competitorData[2][2] = data = CSVLoader.getCSVShortArray(tags, i);
                if (data == null) {
                }
            } else if (tracks[i].compareTo("4_Day1") == 0) {
                competitorData[3][0] = data = CSVLoader.getCSVShortArray(tags, i);
                if (data == null) {
                }
            } else if (tracks[i].compareTo("4_Day2") == 0) {
                competitorData[3][1] = data = CSVLoader.getCSVShortArray(tags, i);
                if (data == null) {
                }
            } else if (tracks[i].compareTo("4_Day3") == 0) {
                competitorData[3][2] = data = CSVLoader.getCSVShortArray(tags, i);
                if (data == null) {
                }
            } else if (tracks[i].compareTo("5_Day1") == 0) {
                competitorData[4][0] = data = CSVLoader.getCSVShortArray(tags, i);
                if (data == null) {
                }
            } else if (tracks[i].compareTo("5_Day2") == 0) {
                competitorData[4][1] = data = CSVLoader.getCSVShortArray(tags, i);
                if (data == null) {
                }
            } else if (tracks[i].compareTo("5_Day3") == 0) {
                competitorData[4][2] = data = CSVLoader.getCSVShortArray(tags, i);
            }
        }

        // The tag vector is emptied once every table has been taken from it.
        tags.removeAllElements();
    }

    /**
     * Puts the title panel in row 0 and the dialog in row 1, then sets the menu button mode to 2.
     */
    private void initPanels() {
        setRow(0, 1, 1, 0);
        setRow(1, 1, 10, 0);

        setCell(0, 0, titlePanel, 1, 0);
        setCell(1, 0, dialog, 1, 0);

        ((ScreenStack)GameSettings.instance).menuButtons = 2;
    }

    /**
     * Clears progress for a new run and restores the zones and shop purchases; loadState runs this
     * first and then reads the saved values over it.
     */
    public static final void resetGame() {
        day = 0;
        round = 0;
        state = 0;
        totalMoney = 0;
        inGame = false;
        PlayScreen.restoreZones();
        ShopScreen.initBought();
    }

    /**
     * Moves to the result summary state; open() rebuilds the summary text when it next sees state
     * 3.
     */
    public static final void finishRound(boolean forced) {
        state = 3;
    }

    /**
     * A place of 0, 1 or 2 moves to the next round and opens the zones for that round; the day
     * stays the last one until the round's result (state 6, which pays the place prize on the last
     * day) is confirmed. Any other place ends the game.
     */
    public static final void advanceRound(int place) {
        currentPlace = place;
        if (currentPlace <= 2) {
            round++;
            state = 6;
            PlayScreen.setZoneMask(round);
        } else {
            state = 7;
        }
    }

    /**
     * Title for the current day; a day outside 0 to 2 gives "Error".
     */
    public final String getStatusText() {
        switch (day) {
            case 0:
                return "" + MultiLingual.get(344) + "";
            case 1:
                return "" + MultiLingual.get(345) + "";
            case 2:
                return "" + MultiLingual.get(346) + "";
            default:
                return "Error";
        }
    }

    /**
     * Rebuilds the screen on entry. State 0 with day above 0, as after loadState, goes straight to
     * the day intro; states 0, 6 and 7 are redrawn through setState; state 3 gets its title and
     * summary rebuilt; other states keep the text already in the panels.
     */
    public final void open() {
        backgroundImage = ImageSet.loadImage("/competition-screen.png");

        if (state == 0 && day > 0) {
            setState(2);
        } else if ((state != 0) && (state != 7) && (state != 6)) {
            if (state == 3) {
                titlePanel.textLayout.clearText();
                titlePanel.textLayout.formatText(titleFont, getStatusText());

                setState(3);
            }
        } else {
            setState(state);
        }

        // Scroll positions return to the top so each entry shows the text from its start.
        titlePanel.textLayout.iYScroll = 0;
        bodyPanel.textLayout.iYScroll = 0;

        refreshPanels();
        super.open();

        // Both panels slide in, each with its own transition values, after the layout is final.
        ScreenStack.doTransition(titlePanel, 20, 250, 200);
        ScreenStack.doTransition(bodyPanel, 17, 400, 500);
    }

    /**
     * Releases the background image reference while the screen is closed and clears the body text;
     * open() loads the image again.
     */
    public final void close() {
        backgroundImage = null;
        if (bodyPanel != null) {
            bodyPanel.textLayout.clearText();
        }
        super.close();
    }

    public final void refreshPanels() {
        super.layout();
    }

    /**
     * While the round intro is active the screen is cleared to black and shows the trophy water,
     * the centered title and confetti; otherwise it draws the background with a cross-hatch over
     * it. The superclass paints the panels last, on top.
     */
    public final void paint(Graphics g) {
        boolean roundIntro = isIntroActive();

        if ((backgroundImage == null) || (roundIntro)) {
            g.setColor(0);
            g.fillRect(0, 0, BaseScreen.displayWidth, BaseScreen.displayHeight);
        }

        if (roundIntro) {
            GameLogic.waterFx.drawTrophyBackground(g);

            // Centers the title horizontally: a 240-pixel display and a 200-pixel title give (240
            // - 200) >> 1 = 20.
            GameSettings.titleImage.drawImage(g, 0, (BaseScreen.displayWidth - GameSettings.titleImage.getRectWidth(0)) >> 1, BaseScreen.getScaledY(8));
            GameEffects.drawConfetti(g, GameSettings.confettiImages);
        } else if (backgroundImage != null) {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT (16 + 4), placing the image's top-left
            // corner at the origin.
            g.drawImage(backgroundImage, 0, 0, 20);
            GfxUtils.drawCrossHatch(g, 0, 0, 0, BaseScreen.displayWidth, BaseScreen.displayHeight);
        }

        super.paint(g);
    }

    /**
     * Runs once per tick: updates the music, then acts on the confirm key (mask 32768) by state.
     * The second key (mask 65536) takes part only in the key reset at the end.
     */
    public final void process() {
        boolean confirmButton = ScreenLayout.keysDown(32768);
        boolean forfeitButton = ScreenLayout.keysDown(65536);
        ScreenStack activeScene;

        updateSound();

        switch (state) {
            case 0: // welcome
                if (confirmButton) {
                    setState(1);
                }
                break;
            case 1: // competition intro
                if (confirmButton) {
                    setState(2);
                }
                break;
            case 2: // day intro
                if (confirmButton) {
                    startGame(false);
                }
                break;
            case 3: // result summary
                if (confirmButton) {
                    // The last day goes on to weigh-in only if the player caught something.
                    // Earlier days also require the place to be among the top advanceLimits[day].
                    if (day == 2) {
                        if (FishingGame.countPositive(FishingGame.slotHistory[0]) > 0) {
                            setState(5);
                        } else {
                            inGame = false;
                            setState(7);
                        }
                    } else if ((currentPlace >= advanceLimits[day]) || (FishingGame.countPositive(FishingGame.slotHistory[0]) <= 0)) {
                        inGame = false;
                        setState(7);
                    } else {
                        // The new day is saved before its intro shows, so a reload resumes at that
                        // day.
                        day++;
                        GameApp.saveAll();
                        setState(2);
                    }
                }
                break;
            case 4: // final weigh-in intro
                if (confirmButton) {
                    setState(5);
                }
                break;
            case 6: // competition summary
                if (confirmButton) {
                    // Confirming a won round starts the next one at day 0; after the fifth round
                    // (round 5) the game-complete state follows instead.
                    day = 0;

                    if (round != 5) {
                        GameSettings.instance.resetMenuTable();
                        GameApp.saveAll();
                        setState(1);
                    } else {
                        setState(8);
                    }
                }
                break;
            case 7: // game over
                if (confirmButton) {
                    startGame(true);
                }
                break;
            case 8: // game complete
                if (confirmButton) {
                    activeScene = (ScreenStack)GameApp.frontEnd;
                    topValue = 0;
                    averageValue = 0;
                    totalValue = 0;
                    sumValue = 0;
                    medianValue = 0;
                    currentPlace = 0;
                    prize = 0;

                    GameSettings.unlocked = true;
                    GameApp.saveAll();
                    // Progress is saved first so that unlocked persists, and then the slot 0
                    // save is deleted, so the finished run cannot be resumed.
                    GameApp.deleteSave(0);

                    GameSettings.finalUnlocked = true;
                    GameSettings.creditsSeen = false;

                    inGame = false;
                    activeScene.popScreenUntil((ScreenLayout) GameSettings.mainMenu, (ScreenLayout) null);
                    activeScene.pushScreen(GameSettings.creditsPanel, false);
                }
                break;
            default:
                break;
        }

        // Keys are cleared once either key is seen, so one press is handled once and not again on
        // the next tick.
        if (confirmButton || forfeitButton) {
            BaseScreen.resetKeys();
        }
    }

    /**
     * Fills the panels for newState, lays them out, then stores the state; because the assignment
     * comes after the show calls, those calls still see the old state. Keys are reset so the press
     * that caused the change is not read again by the new state.
     */
    private void setState(int newState) {
        String headerText = "";
        String bodyText = "";

        switch (newState) {
            case 1:
                showDayIntro();
                break;
            case 0:
                // Only rounds 0 to 2 have a welcome line, and for later rounds the body stays
                // empty. The status text becomes the title and this line the body, with button
                // mode 3.
                switch (round) {
                    case 0:
                        headerText = "" + MultiLingual.get(348) + "";
                        break;
                    case 1:
                        headerText = "" + MultiLingual.get(349) + "";
                        break;
                    case 2:
                        headerText = "" + MultiLingual.get(350) + "";
                        break;
                }
                showMessage(getStatusText(), headerText, 3);
                break;
            case 2:
                // The first day of a round shows a two-part line; later days show a single line.
                if (day == 0) {
                    bodyText =
                            "" + MultiLingual.get(360) + ": " + " " + MultiLingual.get(361) + "\n";
                } else {
                    bodyText =
                            "" + MultiLingual.get(363) + "\n";
                }

                showMessage(getStatusText(), bodyText, 2);
                break;
            case 3:
                showSummary();
                break;
            case 4:
                showMessage("" + MultiLingual.get(358) + "",
                        "" + MultiLingual.get(325)
                        + "\n\n"
                        + MultiLingual.get(326)
                        + "\n\n" + MultiLingual.get(327) + "\n",
                        2);
                break;
            case 5:
                advanceCompetitors();
                break;
            case 6:
                GameEffects.initConfetti();
                showRoundResult();
                break;
            case 7:
                inGame = false;
                showGameOver();
                break;
            case 8:
                showFinalWeighIn();
                break;
        }

        refreshPanels();

        state = newState;
        BaseScreen.resetKeys();

        // The hit-area table is replaced by a new two-entry array on every state change.
        HitArea.panels = new HitArea[2];
    }

    /**
     * Starts a day: slots for roundSizes[day] competitors are set up from the preloaded table for
     * [round][day], the timer is set in milliseconds, and the shop is pushed if prize is positive,
     * otherwise the play screen. An exception is printed, and the steps that ran before it keep
     * their effect.
     */
    public final void startGame(boolean fromSummary) {
        Application.gc();

        try {
            GameApp.gameScreen.resetRound();
            // competitorData[round][day] is null when the CSV lacked that table, and round must be
            // below 5 for the index.
            FishingGame.initSlots(roundSizes[day], competitorData[round][day], attempts[day]);
            GameLogic.timeLeft = timeLimits[round][day] * 1000;
            GameApp.gameScreen.bestCatchValue = 0;

            GameLogic.setMessage("");
            inGame = true;

            PlayScreen.clearZones();

            // prize was last set by computeStats or getSummaryText; saved values are loaded and
            // the play state reset only on the way straight to play.
            if (prize <= 0) {
                GameApp.gameScreen.loadSavedValues();
                GameSettings.instance.playScreen.resetState();
                ((ScreenStack)GameSettings.instance).pushScreen(GameSettings.instance.playScreen, true);
            } else {
                ((ScreenStack)GameSettings.instance).pushScreen(GameSettings.instance.shopScreen, true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fills the end-of-day summary. The player's weight total is taken from slot 0 before ranking;
     * rankCompetitors and computeStats then set place, prize and statistics, and the prize is
     * added to totalMoney here.
     */
    public final void showSummary() {
        int totalWeight = FishingGame.sum(FishingGame.slotHistory[0]);
        rankCompetitors();
        computeStats();

        String summaryText = "" + MultiLingual.get(366) + ": " + FishingGame.countPositive(FishingGame.slotHistory[0]) + " " + MultiLingual.get(367) + "\n" + MultiLingual.get(368) + ": " + (GameLogic.formatWeight(totalWeight)) + "\n\n";

        bodyPanel.textLayout.clearText();
        bodyPanel.textLayout.formatText(bodyFont, summaryText);
        // currentPlace is zero-based, so it is shown plus one.
        bodyPanel.textLayout.formatText(bodyFont, "" + MultiLingual.get(369) + ": " + (currentPlace + 1) + "\n");
        bodyPanel.textLayout.formatText(bodyFont, "" + MultiLingual.get(370) + ": $" + prize + "\n\n");

        totalMoney += prize;

        bodyPanel.textLayout.formatText(bodyFont, "" + MultiLingual.get(371) + ": " + (GameLogic.formatWeight(topValue)) + "\n");
        bodyPanel.textLayout.formatText(bodyFont, "" + MultiLingual.get(372) + ": " + (GameLogic.formatWeight(medianValue)) + "\n");
        bodyPanel.textLayout.formatText(bodyFont, "" + MultiLingual.get(373) + ": " + (GameLogic.formatWeight(averageValue)) + "\n");

        refreshPanels();
        ((ScreenStack)GameSettings.instance).menuButtons = 2;
    }

    /**
     * Shows the round name as title, and as body the round description plus how many places
     * advance today, from advanceLimits[day].
     */
    public final void showDayIntro() {
        titlePanel.textLayout.clearText();
        titlePanel.textLayout.formatText(titleFont, getStageName(round));

        bodyPanel.textLayout.clearText();
        String body = "** " + getStageDescription(round) + " **\n\n" +
                "" + MultiLingual.get(353)
                + "\n"
                + "" + MultiLingual.get(354) + " " + advanceLimits[day] + " " + MultiLingual.get(355)
                + "\n"
                + "" + MultiLingual.get(356) + "\n\n";

        bodyPanel.textLayout.formatText(bodyFont, body);

        refreshPanels();
        ((ScreenStack)GameSettings.instance).menuButtons = 2;
    }

    /**
     * Uses round - 1 because advanceRound has already raised round, so the round just won is
     * described; on the last day this call also pays the place prize.
     */
    public final void showRoundResult() {
        bodyPanel.textLayout.clearText();
        bodyPanel.textLayout.formatText(bodyFont, "" + getSummaryText(round - 1) + "\n");

        refreshPanels();
        ((ScreenStack)GameSettings.instance).menuButtons = 2;
    }

    /**
     * Final screen text; the extra line appears only while GameSettings.unlocked is still false,
     * and process case 8 sets it after this screen.
     */
    public final void showFinalWeighIn() {
        titlePanel.textLayout.clearText();
        titlePanel.textLayout.formatText(titleFont, "" + MultiLingual.get(171) + "");

        bodyPanel.textLayout.clearText();
        bodyPanel.textLayout.formatText(bodyFont, "\n" + MultiLingual.get(173) + "\n\n");

        if (!GameSettings.unlocked) {
            bodyPanel.textLayout.formatText(bodyFont, "" + MultiLingual.get(174) + "\n\n");
        }

        refreshPanels();
        ((ScreenStack)GameSettings.instance).menuButtons = 2;
    }

    /**
     * Game over text. The place line is shown unless the player reached the last day with at least
     * one catch.
     */
    public final void showGameOver() {
        titlePanel.textLayout.clearText();
        titlePanel.textLayout.formatText(titleFont, "" + MultiLingual.get(169) + "");

        bodyPanel.textLayout.clearText();

        if ((day != 2) || (FishingGame.countPositive(FishingGame.slotHistory[0]) == 0)) {
            bodyPanel.textLayout.formatText(titleFont, "" + getPlaceLabel(currentPlace) + "\n\n");
            bodyPanel.textLayout.formatText(bodyFont, "\n" + MultiLingual.get(172) + "\n\n");
        }

        bodyPanel.textLayout.formatText(bodyFont, "" + MultiLingual.get(170) + "\n\n");
        bodyPanel.textLayout.formatText(bodyFont, "" + MultiLingual.get(181) + "\n");

        refreshPanels();
        ((ScreenStack)GameSettings.instance).menuButtons = 2;
    }

    /**
     * Writes header and body into the two panels and sets the menu button mode to phase (2 or 3 in
     * this file).
     */
    public final void showMessage(String header, String body, int phase) {
        titlePanel.textLayout.clearText();
        titlePanel.textLayout.formatText(titleFont, header);

        bodyPanel.textLayout.clearText();

        bodyPanel.textLayout.formatText(bodyFont, body);

        refreshPanels();
        ((ScreenStack)GameSettings.instance).menuButtons = phase;
    }

    /**
     * Ranks and scores the day, then overwrites FishingGame.slotHistory from rankings: row s
     * receives columns 1 onward of rankings row s, which belongs to the competitor ranked s, not
     * slot s. The last history row and the last entry of each row are not written.
     */
    public final void advanceCompetitors() {
        rankCompetitors();
        computeStats();

        for (int s = 0; s < FishingGame.slotHistory.length - 1; s++) {
            for (int a = 0; a < FishingGame.slotHistory[s].length - 1; a++) {
                FishingGame.slotHistory[s][a] = rankings[s][a + 1];
            }
        }

        GameSettings.instance.showLoading();
    }

    /**
     * True only for a won round before the final one: advanceRound raises round before entering
     * state 6, so winning the fifth round gives round 5 and no intro.
     */
    public final boolean isIntroActive() {
        if ((state == 6) && (round < 5)) {
            return true;
        }
        return false;
    }

    // ranks competitors by their highest slot value
    private static void rankCompetitors() {
        // One row per slot: slot index, best single value from FishingGame.max, and a taken flag
        // for the selection below. slotHistory must have no more rows than roundSizes[day].
        int[][] sortedSlots = new int[roundSizes[day]][3];
        int rank = 0;
        int highestIndex = 0;
        int topSlot = 0;
        int score = 0;
        int bestScore = 0;

        for (int c = 0; c < FishingGame.slotHistory.length; c++) {
            int[] slots = FishingGame.slotHistory[c];
            score = FishingGame.max(slots);

            sortedSlots[c][0] = c;
            sortedSlots[c][1] = score;
            sortedSlots[c][2] = 0;
        }

        // slot 0 always takes the first row
        rankings[0][0] = sortedSlots[0][0];
        // The player's best goes into column day + 1, so each day keeps its own column.
        rankings[0][day + 1] = sortedSlots[0][1];
        rank++;

        topSlot = 0;
        score = 0;
        bestScore = 0;

        // Selection sort: each pass finds the best untaken slot from index 1 up and writes it to
        // the next rank, filling rows 1 to rankings.length - 2, which is 28 passes for 30 rows.
        while (rank < rankings.length - 1) {
            for (int s = 1; s < sortedSlots.length; s++) {
                score = sortedSlots[s][1];

                // With >=, ties go to the later slot: scores 5, 9, 9 in slots 1 to 3 rank slot 3
                // first, then slot 2, then slot 1. Since bestScore starts at 0, a score below zero
                // never qualifies.
                if ((score >= bestScore) && (sortedSlots[s][2] == 0)) {
                    topSlot = sortedSlots[s][0];
                    bestScore = score;
                    highestIndex = s;
                }
            }

            // Marking the row taken keeps later passes from choosing the same slot.
            sortedSlots[highestIndex][2] = 1;
            rankings[rank][0] = topSlot;
            rankings[rank][day + 1] = bestScore;
            rank++;

            score = 0;
            bestScore = 0;
        }
    }

    // calculate tournament statistics for current day
    private static void computeStats() {
        int[] sums;
        int sum;
        // All results are cleared first, so no place or prize from an earlier count survives.
        topValue = 0;
        averageValue = 0;
        totalValue = 0;
        sumValue = 0;
        medianValue = 0;
        currentPlace = 0;
        prize = 0;

        // One weight total per slot, sized by today's slot count.
        sums = new int[roundSizes[day]];

        for (int i = 0; i < FishingGame.slotHistory.length; i++) {
            int s = FishingGame.sum(FishingGame.slotHistory[i]);

            sums[i] = s;
            sumValue += s;
            // totalValue counts positive entries, the catches, across all slots.
            totalValue += FishingGame.countPositive(FishingGame.slotHistory[i]);
        }

        sum = FishingGame.sum(FishingGame.slotHistory[0]);
        // The player's total in whole sixteenths times the round factor: 100 gives 100 / 16 = 6,
        // times 5 = 30.
        prize = (sum / 16) * bonusMultipliers[round];
        // Integer average over all of today's slots, so 50 slots totaling 1234 give 24.
        averageValue = sumValue / roundSizes[day];
        // topValue and medianValue are read by index after this sort, so they follow its order;
        // index (size / 2) - 1 is 24 for 50 slots and 4 for 10.
        FishingGame.sortParallel(sums, null, false, null);
        topValue = sums[0];
        medianValue = sums[(roundSizes[day] / 2) - 1];

        // The place is the first sorted index holding the player's total, so a tie gives the first
        // of the equal places: totals 40, 30, 30 with the player on 30 give place 1.
        for (int i = 0; i < sums.length; i++) {
            if (sum == sums[i]) {
                currentPlace = i;
                break;
            }
        }
    }

    // generates the catches for the hovered boat from its chance thresholds
    public final void simulateCompetitors() {
        GameLogic.stateMachine.clearFish();

        int boatIndex = PlayScreen.hoveredBoat;

        // A boat already recorded replays its stored catch list instead of rolling a new one.
        if (PlayScreen.boatFlags[boatIndex]) {
            replayCompetitors(boatIndex);
        } else {
            // The catch count is drawn between the boat's minimum and its maximum, with the
            // maximum capped at 18.
            int catchCount = FishingGame.randomRange(competitorRange[boatIndex][0], competitorRange[boatIndex][1] < 18 ? competitorRange[boatIndex][1] : 18);
            int i = 0;
            int highestSpecies = 0;
            int[] weights = rankWeights[boatIndex];

            // The target species is the highest index with a non-zero threshold, 3 for boat 0.
            for (i = weights.length - 1; i >= 0; i--) {
                if (weights[i] != 0) {
                    highestSpecies = i;
                    break;
                }
            }

            GameLogic.stateMachine.targetSpecies = highestSpecies;

            for (int c = 0; c < catchCount; c++) {
                int n = FishingGame.randomRange(0, 99);
                int species = 0;

                // Scanning from the top, a catch takes the highest species whose threshold exceeds
                // the roll; for boat 0 ({0, 100, 50, 20, 0}) a roll of 10 gives species 3, 30
                // gives 2 and 70 gives 1. If no threshold exceeds the roll, species stays 0.
                for (i = weights.length - 1; i >= 0; i--) {
                    if (n < weights[i]) {
                        species = i;
                        break;
                    }
                }

                // On the first two days of round 0, species above 3 are lowered to 3.
                if ((day < 2) && (round == 0) && (species > 3)) {
                    species = 3;
                }

                GameLogic.stateMachine.spawnFish(species);
            }
        }
    }

    /**
     * Records the boat's current catch for replayCompetitors: species of each fish whose state is
     * not 3 are packed into boatStats from index 0, and their count goes into boatTimers.
     */
    public static final void recordCompetitors(int boatIndex) {
        PlayScreen.boatFlags[boatIndex] = true;

        FishingGame fishingTask = GameLogic.stateMachine;
        int j = 0;

        for (int i = 0; i < fishingTask.fishCount; i++) {
            if (fishingTask.fishStates[i] != 3) {
                PlayScreen.boatStats[boatIndex][j++] = fishingTask.fishSpecies[i];
            }
        }

        PlayScreen.boatTimers[boatIndex] = j;
    }

    /**
     * Spawns the stored species in recorded order, as many as boatTimers holds for the boat.
     */
    public static final void replayCompetitors(int boatIndex) {
        FishingGame fishingTask = GameLogic.stateMachine;
        int catchCount = PlayScreen.boatTimers[boatIndex];

        for (int i = 0; i < catchCount; i++) {
            fishingTask.spawnFish(PlayScreen.boatStats[boatIndex][i]);
        }
    }

    /**
     * Reads a save written by saveState in the same field order: round, day, money, then the shop
     * flags row by row. resetGame runs first so fields not in the save start clean with state 0,
     * which open() turns into the day intro when day is above 0.
     */
    public static final void loadState(DataInputStream in) {
        resetGame();

        try {
            round = in.readInt();
            day = in.readInt();
            totalMoney = in.readInt();

            for (int i = 0; i < ShopScreen.bought.length; i++) {
                for (int j = 0; j < ShopScreen.bought[i].length; j++) {
                    ShopScreen.bought[i][j] = in.readBoolean();
                }
            }

            // Zones are restored, then opened for every round from 0 to the saved round, as
            // advanceRound opened them one at a time.
            PlayScreen.restoreZones();
            for (int i = 0; i <= round; i++) {
                PlayScreen.setZoneMask(i);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes progress only (round, day, money, shop flags); state, place and prize are not saved,
     * so a reload starts at state 0. A write error is printed and the remaining fields are
     * skipped.
     */
    public static final void saveState(DataOutputStream out) {
        try {
            out.writeInt(round);
            out.writeInt(day);
            out.writeInt(totalMoney);

            for (int i = 0; i < ShopScreen.bought.length; i++) {
                for (int j = 0; j < ShopScreen.bought[i].length; j++) {
                    out.writeBoolean(ShopScreen.bought[i][j]);
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
