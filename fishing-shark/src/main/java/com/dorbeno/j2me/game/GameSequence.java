/*
 * Runs a fishing tournament between matches: five rounds of up to three days each, kept in static
 * fields so progress survives the screen being rebuilt. A small state machine in process() reacts
 * to a key press by starting a day through startDay(), moving on to the next day or round, or
 * showing the final screens. setState() rewrites the top and bottom text panels for each state.
 * After a day, computeResults() ranks the player's catch (entry 0 of FishSimulation.catches)
 * against the simulated competitors and derives placement, statistics and prize money. save() and
 * resetProgress() persist or clear the round, day and total earnings.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.gfx.ClipRect;
import com.dorbeno.j2me.lib.gui.BitmapFont;
import com.dorbeno.j2me.lib.gui.layout.CellLayout;
import com.dorbeno.j2me.lib.util.CSVLoader;
import com.dorbeno.j2me.lib.gfx.GfxUtils;
import com.dorbeno.j2me.lib.gfx.ImageSet;
import com.dorbeno.j2me.lib.util.MultiLingual;
import com.dorbeno.j2me.lib.gui.layout.ScreenLayout;
import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.lib.snd.SoundBank;
import com.dorbeno.j2me.lib.gui.layout.TextScrollLayout;



import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameSequence extends CellLayout {

    /**
     * Zero-based tournament round. Five rounds exist, since timeLimits and competitorData have
     * five rows, and process() ends the tournament when this reaches 5.
     */
    private static int round = 0;
    /**
     * Zero-based day within the round, 0 to 2; it indexes the per-day tables sampleSizes,
     * maxPlacings and roundsPerDay.
     */
    private static int day = 0;
    /**
     * Money gathered across days and rounds. State 3 adds the day's bonus, and state 6 adds a
     * placement prize on day 2.
     */
    private static int totalEarnings = 0;
    
    /**
     * Shared with drawBackground(). open() loads it and close() drops it, and paint() treats null
     * as the cue to clear the screen to black.
     */
    private static Image backgroundImage = null;
    private static TextScrollLayout topPanel;
    /**
     * Becomes the same object as bottomPanel in the constructor, so text written through either
     * name lands in the lower cell.
     */
    public static TextScrollLayout dialogHolder;
    private static TextScrollLayout bottomPanel;
    private static BitmapFont topFont;
    private static BitmapFont bottomFont;
    /**
     * True from startDay() until state 7 is entered or the tournament ends in state 8.
     */
    public static boolean running = false;
    /**
     * Current step of the sequence, written only at the end of setState() and by resetProgress().
     * States 0 and 1 wait to start a day, 3 shows day results, 6 the round summary, 7 the screen
     * reached when the player stops advancing, and 8 the tournament end.
     */
    private static int state = 0;
    
    /**
     * Time limits per round and day, in seconds: startDay() multiplies the entry by 1000, so 180
     * gives 180000 ms.
     */
    private static final int[][] timeLimits = {{180, 180, 180, 180}, {180, 180, 180, 180}, {180, 180, 180, 180}, {180, 180, 180, 180}, {
        180, 180, 180, 180}};
    
    /**
     * Maps days 0 to 2 onto localized string ids 34 to 36; any other day yields the literal
     * "Error".
     */
    private static String getDayName() {
        switch (day) {
            case 0: // '\0'
                return "".concat(String.valueOf(MultiLingual.get(34))).concat("");

            case 1: // '\001'
                return "".concat(String.valueOf(MultiLingual.get(35))).concat("");

            case 2: // '\002'
                return "".concat(String.valueOf(MultiLingual.get(36))).concat("");
        }
        
        return "Error";
    }
    
    /**
     * Maps rounds 0 to 4 onto localized ids 42, 45, 48, 51 and 54; out-of-range values return an
     * empty string.
     */
    public static String getRoundName(int round_num) {
        switch (round_num) {
            case 0: // '\0'
                return "".concat(String.valueOf(MultiLingual.get(42))).concat("");

            case 1: // '\001'
                return "".concat(String.valueOf(MultiLingual.get(45))).concat("");

            case 2: // '\002'
                return "".concat(String.valueOf(MultiLingual.get(48))).concat("");

            case 3: // '\003'
                return "".concat(String.valueOf(MultiLingual.get(51))).concat("");

            case 4: // '\004'
                return "".concat(String.valueOf(MultiLingual.get(54))).concat("");
        }
        
        return "";
    }
    
    /**
     * Loads the image lazily. The first call only paints black and loads, so the picture appears
     * from the next call on. Anchor 20 is Graphics.TOP | Graphics.LEFT, which pins the image to
     * the top-left corner.
     */
    public static void drawBackground(Graphics g) {
        if (GameSequence.backgroundImage == null) {
            g.setColor(0);
            g.fillRect(0, 0, BaseScreen.displayWidth, BaseScreen.displayHeight);
            GameSequence.backgroundImage = ImageSet.loadImage("/winscreen.png");
        } else {
            g.drawImage(GameSequence.backgroundImage, 0, 0, 20);
        }
    }
    
    /**
     * Day-2 prize by zero-based placement. There are 25 entries, so placement 0 pays 1000 and
     * placement 24 pays 50; state 6 adds one to the totals only when placement is below 25.
     */
    private static final int[] prizes = {1000, 800, 700, 600, 
            500, 450, 400, 350, 
            300, 250, 200, 150, 
            100, 100, 100, 100, 
            100, 
            50, 50, 50, 
            50, 50, 50, 50, 
            50};
    
    /**
     * Competitor score tables indexed [round][day], filled by the constructor from rows named
     * "<round+1>_Day<day+1>". An entry stays null if no row has that name.
     */
    private static final short competitorData[][][] = new short[5][3][];
    /**
     * Number of scores ranked on each day. computeResults() sizes its array from this value and
     * divides by it for the average.
     */
    private static final int sampleSizes[] = {50, 30, 10};
    /**
     * Per-day placement bound: after day 0 or 1 the player moves on only with a zero-based
     * placement below this value, e.g. below 30 on day 0.
     */
    private static final int maxPlacings[] = {30, 10, 10};
    /**
     * Passed to FishSimulation.initPlacements() by startDay(), indexed by day.
     */
    private static final int roundsPerDay[] = {3, 3, 3, 3, 3};
    /**
     * Multiplier for the day bonus, indexed by round.
     */
    private static final int bonusFactors[] = {5, 5, 5, 5, 5};
    /**
     * These result fields are filled by computeResults() and read when building the texts for
     * states 3, 6 and 7; the key press in state 8 zeroes them.
     */
    private static int firstScore = 0;
    private static int averageScore = 0;
    private static int totalPoints = 0;
    private static int totalWeight = 0;
    private static int medianScore = 0;
    private static int placement = 0;
    private static int prizeMoney = 0;
    
    /**
     * Reports the running flag set by startDay() and cleared when the player stops advancing or
     * the tournament ends.
     */
    public static boolean isRunning() {
        return running;
    }
    
    
    /**
     * Rebuilds the static panels and fonts on every construction, then loads the competitor
     * tables. Because these are static, a later instance replaces what an earlier one set up.
     */
    public GameSequence() {
        super(2);
        topFont = ScreenStack.font;
        bottomFont = ScreenStack.fontSmall;
        topPanel = new TextScrollLayout();
        this.topPanel.textLayout.iLayoutFlags = 1;
        dialogHolder = new TextScrollLayout();
        // bottomPanel and dialogHolder are aliased, so the layout flag set next applies to both
        // names.
        bottomPanel = dialogHolder;
        this.bottomPanel.textLayout.iLayoutFlags = 3;
        
        // Any exception while loading silently skips the remaining rows, leaving later
        // competitorData entries null; startDay() hands such an entry to initPlacements() as it
        // is.
        try {
            Vector v = new Vector();
            String s[] = CSVLoader.loadCSV("/competitors.bin", v);
            // Each row named "N_DayM" lands in competitorData[N-1][M-1]; for example "3_Day2"
            // fills [2][1]. Rows with other names are ignored.
            for (int i = 0; i < s.length; i++) {
                if (s[i].compareTo("1_Day1") == 0) {
                    competitorData[0][0] = CSVLoader.getCSVShortArray(v, i);
                    if (competitorData[0][0] == null) {
                    }
                    continue;
                }
                if (s[i].compareTo("1_Day2") == 0) {
                    competitorData[0][1] = CSVLoader.getCSVShortArray(v, i);
                    if (competitorData[0][1] == null) {
                    }
                    continue;
                }
                if (s[i].compareTo("1_Day3") == 0) {
                    competitorData[0][2] = CSVLoader.getCSVShortArray(v, i);
                    if (competitorData[0][2] == null) {
                    }
                    continue;
                }
                if (s[i].compareTo("2_Day1") == 0) {
                    competitorData[1][0] = CSVLoader.getCSVShortArray(v, i);
                    if (competitorData[1][0] == null) {
                    }
                    continue;
                }
                if (s[i].compareTo("2_Day2") == 0) {
                    competitorData[1][1] = CSVLoader.getCSVShortArray(v, i);
                    if (competitorData[1][1] == null) {
                    }
                    continue;
                }
                if (s[i].compareTo("2_Day3") == 0) {
                    competitorData[1][2] = CSVLoader.getCSVShortArray(v, i);
                    if (competitorData[1][2] == null) {
                    }
                    continue;
                }
                if (s[i].compareTo("3_Day1") == 0) {
                    competitorData[2][0] = CSVLoader.getCSVShortArray(v, i);
                    if (competitorData[2][0] == null) {
                    }
                    continue;
                }
                if (s[i].compareTo("3_Day2") == 0) {
                    competitorData[2][1] = CSVLoader.getCSVShortArray(v, i);
                    if (competitorData[2][1] == null) {
                    }
                    continue;
                }
                if (s[i].compareTo("3_Day3") == 0) {
                    competitorData[2][2] = CSVLoader.getCSVShortArray(v, i);
                    if (competitorData[2][2] == null) {
                    }
                    continue;
                }
                if (s[i].compareTo("4_Day1") == 0) {
                    competitorData[3][0] = CSVLoader.getCSVShortArray(v, i);
                    if (competitorData[3][0] == null) {
                    }
                    continue;
                }
                if (s[i].compareTo("4_Day2") == 0) {
                    competitorData[3][1] = CSVLoader.getCSVShortArray(v, i);
                    if (competitorData[3][1] == null) {
                    }
                    continue;
                }
                if (s[i].compareTo("4_Day3") == 0) {
                    competitorData[3][2] = CSVLoader.getCSVShortArray(v, i);
                    if (competitorData[3][2] == null) {
                    }
                    continue;
                }
                if (s[i].compareTo("5_Day1") == 0) {
                    competitorData[4][0] = CSVLoader.getCSVShortArray(v, i);
                    if (competitorData[4][0] == null) {
                    }
                    continue;
                }
                if (s[i].compareTo("5_Day2") == 0) {
                    competitorData[4][1] = CSVLoader.getCSVShortArray(v, i);
                    if (competitorData[4][1] == null) {
                    }
                    continue;
                }
                if (s[i].compareTo("5_Day3") == 0) {
                    competitorData[4][2] = CSVLoader.getCSVShortArray(v, i);
                }
            }
            // The parsed rows are no longer needed once they have been copied into competitorData.
            v.removeAllElements();
        } catch (Exception ex) {
        }
        
        // Row 0 holds the heading panel and row 1 the dialog panel; row 1 is given 10 where row 0
        // gets 1.
        this.setRow(0, 1, 1, 0);
        this.setRow(1, 1, 10, 0);
        this.setCell(0, 0, topPanel, 1, 0);
        this.setCell(1, 0, dialogHolder, 1, 0);
        ((ScreenStack) MainMenuScreen.instance).menuButtons = 2;
    }
    
    /**
     * Returns to the first round and day with no earnings. State 0 then makes open() show the
     * start message.
     */
    public static void resetProgress() {
        day = 0;
        round = 0;
        state = 0;
        totalEarnings = 0;
        running = false;
    }
    
    /**
     * Chooses what to show from the stored position. State 0 with day above 0 jumps to the day
     * lead-in (state 2). States 0, 7 and 6 rebuild their own text. State 3 rewrites the day
     * heading and reruns setState(3), which recomputes the results. Any other state keeps its
     * current text.
     */
    public final void open() {
        Application.setAppLoading();
        backgroundImage = ImageSet.loadImage("/winscreen.png");
        if (state == 0 && day > 0) {
            setState(2);//go to day intro
        } else if (state == 0 || state == 7 || state == 6) {
            setState(state);//refresh
        } else if (state == 3) {
            //refresh
            topPanel.textLayout.clearText();
            topPanel.textLayout.formatText(topFont, getDayName());
            setState(3);
        }
        // Both panels restart at x 0 before layout, and the transitions below bring them in with
        // different timings.
        topPanel.clipRect.x0 = 0;
        bottomPanel.clipRect.x0 = 0;
        super.layout();
        super.open();
        ScreenStack.doTransition(topPanel, 20, 250, 200);
        ScreenStack.doTransition(bottomPanel, 17, 400, 500);
    }
    
    /**
     * Releases the background image; open() loads it again on the next visit.
     */
    public final void close() {
        backgroundImage = null;
        if (bottomPanel != null) {
            bottomPanel.textLayout.clearText();
        }
        super.close();
    }
    
    public final void layout() {
        super.layout();
    }
    
    /**
     * While the summary for rounds 0 to 4 is up, the screen is cleared every frame and drawn with
     * ripples, title and sparkles. Otherwise the front-end background and title appear once the
     * image is loaded, and a missing image leaves plain black. super.paint() draws the text panels
     * on top.
     */
    public final void paint(Graphics g) {
        boolean isRoundInProgress = GameSequence.isRoundInProgress();
        if (backgroundImage == null || isRoundInProgress) {
            g.setColor(0);
            g.fillRect(0, 0, BaseScreen.displayWidth, BaseScreen.displayHeight);
        }

        if (isRoundInProgress) {
            GameScreen.layers.drawRipples(g);

            // Centres the title horizontally as (displayWidth - image width) >> 1, e.g. (240 -
            // 200) >> 1 = 20.
            MainMenuScreen.menuTitleImage.drawImage(g, 0, BaseScreen.displayWidth - MainMenuScreen.menuTitleImage.getRectWidth(0) >> 1, BaseScreen.getScaledY(8));
            WaterEffects.drawSparkles(g, MainMenuScreen.confettiImages);
        } else if (GameSequence.backgroundImage != null) {
            GameApp.frontEndScreen.drawBackground(g);
            GfxUtils.fillRect(g, 0, 0, 0, BaseScreen.displayWidth, BaseScreen.displayHeight);
            MainMenuScreen.menuTitleImage.drawImage(g, 0, BaseScreen.displayWidth - MainMenuScreen.menuTitleImage.getRectWidth(0) >> 1, BaseScreen.getScaledY(8));
        }
        super.paint(g);
    }
    
    /**
     * Called repeatedly. It first keeps the music in step with the state, then applies at most one
     * state change for a key press.
     */
    public final void process() {
        boolean direction_pressed = ScreenLayout.keysDown(32768);
        boolean controls_updated = ScreenLayout.keysDown(65536);
    
        // States 6 and 8 use track 1, state 7 uses track 2, and every other state uses track 0.
        int next_sound = 0;
        switch (state) {
            default:
                next_sound = 0;
                break;
            case 8: // '\b'
            case 6: // '\006'
                next_sound = 1;
                break;

            case 7: // '\007'
                next_sound = 2;
                break;
        }

        boolean track_resuming = GameApp.loopingTracks[next_sound];
        
        // A track starts only when sounds are on, no pause dialog is shown and channel 0 is not
        // already playing it. Tracks 1 and 2 need resumeAllowed and then clear it, so each starts
        // once until track 0 plays again and sets the flag back.
        if (MainMenuScreen.soundsOn) {
            if (!BaseScreen.pauseDialogShown && SoundBank.currentSound[0] != next_sound) {
                if (next_sound == 1 || next_sound == 2) {
                    if (GameApp.resumeAllowed) {

                        SoundBank.play(0, next_sound, false);
                        GameApp.resumeAllowed = false;
                    }
                    
                } else {
                    // track_resuming is loopingTracks[0] here, since next_sound is 0 in this
                    // branch.
                    SoundBank.play(0, 0, track_resuming);
                    GameApp.resumeAllowed = true;
                }
            }
        }

        switch (state) {
            default:
                break;

            // States 0, 1 and 7 start a new day on a key press. State 4 moves on to state 5, and
            // state 5 has no key handling here.
            case 1: // '\001'
                if (direction_pressed) {
                    startDay();
                }
                break;

            case 5: // '\005'
                break;

            case 0: // '\0'
                if (direction_pressed) {
                    startDay();
                }
                break;

            case 4: // '\004'
                if (direction_pressed) {
                    setState(5);
                }
                break;

            // Leaving the summary moves to the next round on day 0. For rounds 1 to 4, progress is
            // saved and state 1 waits to start the day; when round reaches 5, the tournament-end
            // state 8 follows.
            case 6: // '\006'
                if (direction_pressed) {
                    round++;
                    day = 0;
                    if (round != 5) {
                        MainMenuScreen.resetCommandBar();

                        GameApp.saveAll();
                        setState(1);
                    } else {
                        setState(8);
                    }
                }
                break;

            // Clears the day results and refills ChaseScreen attempts and lives to 3. It then
            // saves, removes quick save 1, returns to the main menu and pushes the credits screen.
            case 8: // '\b'
                if (direction_pressed) {
                    
                    firstScore = 0;
                    averageScore = 0;
                    totalPoints = 0;
                    totalWeight = 0;
                    medianScore = 0;
                    placement = 0;
                    prizeMoney = 0;
                    ChaseScreen.attempts = 3;
                    ChaseScreen.livesLeft = 3;
                    
                    GameApp.saveAll();
                    GameApp.deleteQuickSave(1);

                    MainMenuScreen.hasPendingAward = true;
                    MainMenuScreen.creditsDone = false;
                    GameSequence.running = false;
                    ((ScreenStack) GameApp.frontEndScreen).popScreenUntil((ScreenLayout) MainMenuScreen.mainMenu, (ScreenLayout) null);
                    ((ScreenStack) GameApp.frontEndScreen).pushScreen(MainMenuScreen.creditsScreen, false);
                }
                break;

            // On day 2, a player with at least one positive catch goes to state 5, otherwise to
            // state 7. On days 0 and 1 the player moves on only with a placement below
            // maxPlacings[day] and at least one catch; e.g. placement 12 on day 1, where the limit
            // is 10, leads to state 7.
            case 3: // '\003'
                if (direction_pressed) {
                    if (day == 2) {
                        if (FishSimulation.countPositive(FishSimulation.catches[0]) > 0) {
                            setState(5);
                        } else {
                            GameSequence.running = false;
                            setState(7);
                        }
                    } else if (placement < maxPlacings[day] && FishSimulation.countPositive(FishSimulation.catches[0]) > 0) {
                        day++;
                        GameApp.saveAll();
                        setState(2);
                    } else {
                        GameSequence.running = false;
                        setState(7);
                    }
                }
                break;

            case 7: // '\007'
                if (direction_pressed) {
                    startDay();
                }
                break;
        }
        // Key state is cleared only after one of the two tested flags was seen.
        if (direction_pressed || controls_updated) {
            BaseScreen.resetKeys();
        }
    }
    
    /**
     * Builds the panel text for the new state first and stores a_state only at the end, so during
     * the switch the state field still holds the previous value. States without a case here, such
     * as 5, get only a layout pass.
     */
    private void setState(int a_state) {
        switch (a_state) {
            case 0: // '\0'
                showMessage();
                break;

            case 1: // '\001'
                showMessage();
                break;

            case 2: // '\002'
                //lead in to the day
                String msg = "";
                if (day == 0) {
                    msg = "".concat(String.valueOf(new StringBuffer().append("").append(MultiLingual.get(65)).append(": ").append(" ").append(MultiLingual.get(57)).append("\n")));
                } else {
                    msg = "".concat(String.valueOf(new StringBuffer().append("").append(MultiLingual.get(63)).append("\n")));
                }
                msg = "".concat(String.valueOf(new StringBuffer().append(msg).append("")));
                topPanel.textLayout.clearText();
                topPanel.textLayout.formatText(topFont, getDayName());
                bottomPanel.textLayout.clearText();
                bottomPanel.textLayout.formatText(bottomFont, msg);
                layout();
                ((ScreenStack) MainMenuScreen.instance).menuButtons = 2;
                break;

            case 3: // '\003'
                // computeResults() must run first, because the texts below read the placement,
                // prizeMoney and score statistics it sets.
                computeResults();
                // Holds the sum of the player's catches (entry 0), which is shown as a weight.
                int myPlacement = FishSimulation.sum(FishSimulation.catches[0]);
                bottomPanel.textLayout.clearText();
                bottomPanel.textLayout.formatText(bottomFont, "".concat(String.valueOf(new StringBuffer().append("").append(MultiLingual.get(67)).append(": ").append(FishSimulation.countPositive(FishSimulation.catches[0])).append(" ").append(MultiLingual.get(31)).append("\n").append(MultiLingual.get(62)).append(": ").append(GameScreen.formatWeight(myPlacement)).append("\n\n"))));
                // placement is zero-based, so it is shown plus one.
                bottomPanel.textLayout.formatText(bottomFont, "".concat(String.valueOf(new StringBuffer().append("").append(MultiLingual.get(66)).append(": ").append(placement + 1).append("\n"))));
                bottomPanel.textLayout.formatText(bottomFont, "".concat(String.valueOf(new StringBuffer().append("").append(MultiLingual.get(68)).append(": $").append(prizeMoney).append("\n\n"))));
                // The day bonus joins the running total here, every time state 3 is entered.
                totalEarnings += prizeMoney;
                bottomPanel.textLayout.formatText(bottomFont, "".concat(String.valueOf(new StringBuffer().append("").append(MultiLingual.get(32)).append(": ").append(GameScreen.formatWeight(firstScore)).append("\n"))));
                bottomPanel.textLayout.formatText(bottomFont, "".concat(String.valueOf(new StringBuffer().append("").append(MultiLingual.get(33)).append(": ").append(GameScreen.formatWeight(medianScore)).append("\n"))));
                bottomPanel.textLayout.formatText(bottomFont, "".concat(String.valueOf(new StringBuffer().append("").append(MultiLingual.get(30)).append(": ").append(GameScreen.formatWeight(averageScore)).append("\n"))));
                layout();
                ((ScreenStack) MainMenuScreen.instance).menuButtons = 2;
                break;

            case 6: // '\006'
                //round is over...show the round summary
                bottomPanel.textLayout.clearText();
                // The text area starts below the title image plus one line of the small font.
                bottomPanel.clipRect.y0 = (short) (MainMenuScreen.menuTitleImage.getRectHeight(0) + GameSequence.bottomFont.getFontHeight());
                TextScrollLayout _panel = bottomPanel;
                BitmapFont _font = GameSequence.bottomFont;
                int _round = round;
                //see if we won any prize money on last day
                if (day == 2) {
                    // The guard keeps the index inside the 25-entry prizes table.
                    if (placement < 25) {
                        prizeMoney += prizes[placement];
                        totalEarnings += prizes[placement];
                    }
                    // The day's bonus was already added to totalEarnings in state 3, so only the
                    // placement prize is added here.
                }
                
                String txt = "";
                // Rounds 0 to 3 show a round message and the placement prize; round 4 shows only
                // its message.
                switch (_round) {
                    case 0: // '\0'
                        txt = "".concat(String.valueOf(new StringBuffer().append("").append(MultiLingual.get(90)).append("").append("\n\n").append("").append(MultiLingual.get(68)).append(": $").append(prizes[placement]).append("\n")));
                        break;

                    case 1: // '\001'
                        txt = "".concat(String.valueOf(new StringBuffer().append("").append(MultiLingual.get(91)).append("").append("\n\n").append("").append(MultiLingual.get(68)).append(": $").append(prizes[placement]).append("\n")));
                        break;

                    case 2: // '\002'
                        txt = "".concat(String.valueOf(new StringBuffer().append("").append(MultiLingual.get(92)).append("").append("\n\n").append("").append(MultiLingual.get(68)).append(": $").append(prizes[placement]).append("\n")));
                        break;

                    case 3: // '\003'
                        txt = "".concat(String.valueOf(new StringBuffer().append("").append(MultiLingual.get(93)).append("").append("\n\n").append("").append(MultiLingual.get(68)).append(": $").append(prizes[placement]).append("\n")));
                        break;

                    case 4: // '\004'
                        txt = "".concat(String.valueOf(new StringBuffer().append("").append(MultiLingual.get(94)).append("").append("\n")));
                        break;
                }
                
                _panel.textLayout.formatText(_font, txt);
                bottomPanel.textLayout.formatText(bottomFont, "\n\n");
                layout();
                ((ScreenStack) MainMenuScreen.instance).menuButtons = 2;
                break;

            case 7: // '\007'
                WaterEffects.initSparkles();
                GameSequence.running = false;
                topPanel.textLayout.clearText();
                topPanel.textLayout.formatText(topFont, "".concat(String.valueOf(new StringBuffer().append("").append(MultiLingual.get(89)).append(""))));
                bottomPanel.textLayout.clearText();
                // The placing line and message 106 appear unless the player reached day 2 with at
                // least one catch. Placements 0 to 3 use ids 120 to 123; higher ones print the
                // number with a dot, e.g. placement 6 gives "7.".
                if (day != 2 || FishSimulation.countPositive(FishSimulation.catches[0]) == 0) {
                    bottomPanel.textLayout.formatText(topFont, "".concat(String.valueOf(new StringBuffer().append(placement == 0 ? "".concat(String.valueOf(new StringBuffer().append("").append(MultiLingual.get(120)).append(""))) : placement == 1 ? "".concat(String.valueOf(new StringBuffer().append("").append(MultiLingual.get(121)).append(""))) : placement == 2 ? "".concat(String.valueOf(new StringBuffer().append("").append(MultiLingual.get(122)).append(""))) : placement == 3 ? "".concat(String.valueOf(new StringBuffer().append("").append(MultiLingual.get(123)).append(""))) : "".concat(String.valueOf(new StringBuffer().append("").append(placement + 1).append(".")))).append("\n\n"))));
                    bottomPanel.textLayout.formatText(bottomFont, "".concat(String.valueOf(new StringBuffer().append("\n").append(MultiLingual.get(106)).append("\n\n"))));
                }
                bottomPanel.textLayout.formatText(bottomFont, "".concat(String.valueOf(new StringBuffer().append("").append(MultiLingual.get(101)).append("\n\n"))));
                bottomPanel.textLayout.formatText(bottomFont, "".concat(String.valueOf(new StringBuffer().append("").append(MultiLingual.get(103)).append("\n"))));
                layout();
                ((ScreenStack) MainMenuScreen.instance).menuButtons = 2;
                break;

            // Tournament end shows heading 105 and messages 95 and 100; the next key press in
            // process() returns to the menu.
            case 8: // '\b'
                topPanel.textLayout.clearText();
                topPanel.textLayout.formatText(topFont, "".concat(String.valueOf(new StringBuffer().append("").append(MultiLingual.get(105)).append(""))));
                bottomPanel.textLayout.clearText();
                bottomPanel.textLayout.formatText(bottomFont, "".concat(String.valueOf(new StringBuffer().append("\n").append(MultiLingual.get(95)).append("\n\n"))));
                bottomPanel.textLayout.formatText(bottomFont, "".concat(String.valueOf(new StringBuffer().append("").append(MultiLingual.get(100)).append("\n\n"))));
                layout();
                ((ScreenStack) MainMenuScreen.instance).menuButtons = 2;
                break;

            case 4: // '\004'
                break;
        }
        // This layout pass also covers states that have no case of their own.
        layout();
        state = a_state;
        BaseScreen.resetKeys();
        // A fresh two-slot array, so ChaseScreen starts with no soft-key areas set.
        ChaseScreen.softKeyAreas = new ClipRect[2];
    }
    
    /**
     * Sets up one day: seeds FishSimulation with the day's sample size, the [round][day]
     * competitor table and roundsPerDay[day], sets the time limit, marks the sequence running and
     * pushes the match screen. An exception, such as an index out of range, is printed, and the
     * match screen is then not pushed.
     */
    public static void startDay() {
        Application.setAppLoading();
        try {
            GameScreen.resetAll();
            FishSimulation.initPlacements(sampleSizes[day], competitorData[round][day], roundsPerDay[day]);
            // Converts seconds to milliseconds: 180 becomes 180000.
            GameScreen.elapsedMillis = 1000 * timeLimits[round][day];
            GameScreen.playTime = 0;
            GameScreen.setStatusText("");
            GameSequence.running = true;
            ChaseScreen.clearFlags();
            ((ScreenStack) MainMenuScreen.instance).pushScreen(MainMenuScreen.instance.matchScreen, true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Used by states 0 and 1. It puts the day heading on top and message 193 below, scrolled to
     * the top, and sets three menu buttons where the other states set two.
     */
    private void showMessage() {
        String msg = "".concat(String.valueOf(new StringBuffer().append("").append(MultiLingual.get(193)).append("")));
        
        topPanel.textLayout.clearText();
        topPanel.textLayout.formatText(topFont, getDayName());
        bottomPanel.clipRect.y0 = (short) (MainMenuScreen.menuTitleImage.getRectHeight(0) + GameSequence.bottomFont.getFontHeight());
        bottomPanel.textLayout.clearText();
        bottomPanel.textLayout.formatText(bottomFont, msg);
        layout();
        // The scroll offset is reset between two layout passes so that the message starts at its
        // first line.
        bottomPanel.textLayout.iYScroll = 0;
        layout();
        ((ScreenStack) MainMenuScreen.instance).menuButtons = 3;
    }
    
    /**
     * True only while the round summary (state 6) is shown for rounds 0 to 4; paint() uses this to
     * pick the animated background.
     */
    public static boolean isRoundInProgress() {
        if (state == 6 && round < 5) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Ranks every catch of the day. Each entry of FishSimulation.catches gives a weight sum and a
     * count of positive values, and entry 0 is the player.
     */
    private static void computeResults() {
        firstScore = 0;
        averageScore = 0;
        totalPoints = 0;
        totalWeight = 0;
        medianScore = 0;
        placement = 0;
        prizeMoney = 0;
        int scores[] = new int[sampleSizes[day]];

        for (int i = 0; i < FishSimulation.catches.length; i++) {
            int w = FishSimulation.sum(FishSimulation.catches[i]);
            scores[i] = w;
            totalWeight += w;
            totalPoints += FishSimulation.countPositive(FishSimulation.catches[i]);
        }
        int myscore = FishSimulation.sum(FishSimulation.catches[0]);
        // Integer division happens first: a score of 100 gives 100 / 16 = 6, and times bonus
        // factor 5 gives 30.
        prizeMoney = myscore / 16 * bonusFactors[round];

        // Divides by the day's sample size; e.g. a total of 3000 on day 1 gives 3000 / 30 = 100.
        averageScore = totalWeight / sampleSizes[day];

        // Sorted in place with the flag false; firstScore then takes index 0 of the result.
        FishSimulation.shellSort(scores, null, false, null);
        
        firstScore = scores[0];
        // Uses index (size / 2) - 1, which is 24 on day 0, 14 on day 1 and 4 on day 2.
        medianScore = scores[(sampleSizes[day] / 2) - 1];

        // Placement is the first index whose score equals the player's, so on a tie the player
        // gets the lowest index among the tied scores.
        for (int i = 0; i < scores.length; i++) {
            if (myscore == scores[i]) {
                placement = i;
                break;
            }
        }
    }
    
    /**
     * Writes round, day and totalEarnings as three ints in that order, so a reader must use the
     * same order; state and day results are not written. On an exception the error is printed and
     * the remaining values are skipped.
     */
    public static void save(DataOutputStream out) {
        try {
            out.writeInt(round);
            out.writeInt(day);
            out.writeInt(totalEarnings);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
