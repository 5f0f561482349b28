/*
 * Runs the game's front end on top of Canvas2. load() builds the fonts, images and every menu and
 * text screen once. After that, onEnter(Widget) prepares a screen and its soft-key mask each time
 * it becomes active, while keyPressed2 and onEnter(Widget, Button) turn keys and selections into
 * mode changes, and processState runs the numbered commands that showMenu popups hand back. At the
 * end of a match, update() and onSurvivalEnd choose between personal-best, unlock, cup-win,
 * next-round and defeat screens, feeding a small stack of unlocks that showUnlockFeature drains
 * one screen at a time. Most state is static and shared with the match and location code:
 * gameMode, cupIndex, cupBest and the link flag matchState. In two-player play, one-byte codes
 * with an optional int go out through Storage, and applyRemoteCommand applies them on the
 * receiving side.
 */
package unnamed;

import com.dorbeno.j2me.*;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Static methods such as applyRemoteCommand and showLockedOpponent reach instance methods through
 * the instance field, so a GameData must be constructed before any link message or locked-opponent
 * popup is handled.
 */
public final class GameData extends Canvas2
{
    /**
     * Set by the constructor, so the most recently built GameData wins; it stays null until then,
     * and case 19 of applyRemoteCommand dereferences it.
     */
    public static GameData instance;
    
    // 0 = single player, otherwise a linked two-player match
    public static int matchState = 0;
    
    // Game Mode Constants
    public static int gameMode = 0;
    /**
     * The numeric order of the modes is relied on: showMatchResult tests gameMode < GAME_PRACTICE
     * to cover quick match and world tour, and exitMatch tests gameMode < GAME_SURVIVAL to cover
     * the first three.
     */
    public static final int GAME_QUICK_MATCH = 0;
    public static final int GAME_WORLD_TOUR = 1;
    public static final int GAME_PRACTICE = 2;
    public static final int GAME_SURVIVAL = 3;
    
    // Practice Mode Constants  
    public static int practiceMode = 0;
    /**
     * Read by setModeInfoText to choose the practice description; set when batting or bowling is
     * picked in practiceSelectMenu.
     */
    public static final int PRACTICE_BATTING = 0;
    public static final int PRACTICE_BOWLING = 1;
    
    // Cup Constants
    public static int cupIndex = 0;
    /**
     * These values double as indexes into cupNames, the cup image frames and
     * LocationSelectScreen.locationTeams, and getOpponentIndex turns them into opponent offsets 0,
     * 3 and 7.
     */
    public static final int CUP_TRIALS = 0;
    public static final int CUP_CRICKET_MASTERS = 1;
    public static final int CUP_THE_CINDERS = 2;
    
    /**
     * Starts off; the first key on the title screen asks "ENABLE MUSIC AND SOUNDS?", whose
     * commands 17 and 18 set it. It is not written by saveSettings, so every launch begins with it
     * false.
     */
    public static boolean soundOn = false;
    /**
     * Saved with the settings. When Continue resumes a match, it chooses between queueing track 5
     * + level on channel 0 and stopping that channel.
     */
    public static boolean vibrationOn = true;
    /**
     * Set when a cup is chosen and cleared by commands 4 and 12 and by winning a final. Dismissing
     * the cup-win screen returns to the main menu only while it is false.
     */
    public static boolean pendingTutorial = false;
    /**
     * When true, Start in the main menu goes straight to the tutorial instead of game select; it
     * is saved and restored with the settings.
     */
    public static boolean tutorialSeen = true;
    /**
     * Toggled from the options menu and persisted by saveSettings; the toggle sprite shows frame 0
     * for on and 1 for off.
     */
    public static boolean replays3D = true;

    /**
     * While true on the popup screen, key code -7 steps to the next tip through command 16, and
     * paintButtons labels the soft keys OK and MORE.
     */
    private boolean tipShown = false;
    // menu graphics loaded (onShow, onPause) or released (onResume)
    private boolean resourcesLoaded = false;
    // height of the soft-key strip; menus and popups stop above it
    public static int buttonMargin = 0;
    
    /**
     * Items are added in load() as continue, start, hiscores, options, help, quit; setState uses
     * their count to time the slide-in.
     */
    public static MenuScreen mainMenu = new MenuScreen();
    private static MenuScreen optionsMenu = new MenuScreen();
    /**
     * Item positions matter: the title is item 0, quick match 1, survival 2 and cups 0 to 2 sit at
     * items 3 to 5, which is why paintMenuItems tests i - 3 against cupBest[2].
     */
    private static MenuScreen hiscoreSelectMenu = new MenuScreen();
    public static MenuScreen helpMenu = new MenuScreen();
    private static Button altHiscoresTitle = new Button(false);
    private static Button hiscoresTitle = new Button(false);
    /**
     * One entry per cup, in the same order as cupNames; onEnter(Widget, Button) maps a selected
     * item back to its cup by position in this array.
     */
    private static Button[] cupHiscoreItems = {
        new Button(true), new Button(true), new Button(true)
    };
    private static Button survivalHiscoreItem = new Button(true);
    private static Button quickMatchHiscoreItem = new Button(true);
    /**
     * Stacks hiscoreHeader above scoreBoard. The scoreBoard's three children are added in the
     * order locationColumn, opponentColumn, marginColumn, so setChildWeight indexes 0, 1 and 2
     * refer to them in that order.
     */
    public static LayoutPanel hiscoreScreen = new LayoutPanel(2);
    public static LayoutPanel scoreBoard = new LayoutPanel(1);
    public static LayoutPanel hiscoreHeader = new LayoutPanel(1);
    /**
     * The four text blocks are refilled by each show*Hiscores method. In the survival view,
     * locationColumn holds ranks, opponentColumn holds scores and marginColumn holds names.
     */
    private static TextBlock hiscoreTitle = new TextBlock();
    private static TextBlock locationColumn = new TextBlock();
    private static TextBlock opponentColumn = new TextBlock();
    private static TextBlock marginColumn = new TextBlock();
    /**
     * Three menus reached from the main menu; each is sized to menuTop and menuHeight in load().
     */
    public static MenuScreen gameSelectMenu = new MenuScreen();
    public static MenuScreen practiceSelectMenu = new MenuScreen();
    public static MenuScreen cupSelectMenu = new MenuScreen();
    /**
     * Created inside a try in load(). If its constructor throws, this stays null, yet update,
     * processState and applyRemoteCommand call it without a check.
     */
    public static LocationSelectScreen matchScreen;
    public static Session worldScreen;
    public static Statistics helpScreen;
    public static TextBlock cupWinScreen = new TextBlock();
    public static TextBlock modeInfoScreen = new TextBlock();
    public static TextBlock unlockScreen = new TextBlock();
    public static TextBlock survivalResultScreen = new TextBlock();
    private static ScrollScreen controlsScreen = new ScrollScreen();
    private static ScrollScreen aboutScreen = new ScrollScreen();
    public static TextBlock creditsScreen = new TextBlock();
    /**
     * Remains null until the first key on the title screen creates it from /menu_overlay.png;
     * setState and draw both skip it while null.
     */
    private static FrameSprite overlayWidget;
    /**
     * Frames as drawn here: 0 is a plain bar, 1 is the scrolling bar behind the selected item, 2
     * is a locked item's bar, and 3 is the soft-key strip painted at buttonY.
     */
    public static ImageSequence barImage;
    public static ImageSequence stickImage;
    public static ImageSequence menuTitleImage;
    public static ImageSequence leftTriImage;
    public static ImageSequence rightTriImage;
    public static ImageSequence buttonBgImage;
    public static ImageSequence lockImage;
    public static ImageSequence tipIconImage;
    public static ImageSequence rosetteImage;
    public static ImageSequence cupImage;
    public static ImageSequence freddieImage;
    public static ImageSequence menuOverlayImage;
    /**
     * Four piece images filled in load(); paintConfetti picks one per piece with i & 3, so pieces
     * 0, 4, 8 and so on share image 0.
     */
    public static ImageSequence[] confettiImages = new ImageSequence[4];
    /**
     * Enabled by load() and on each entry to the main menu only when no ball is in play;
     * onEnter(Widget, Button) still checks isBallInPlay before resuming.
     */
    public static Button continueButton;
    public static Button startButton;
    private static Button hiscoresButton;
    private static Button gameSelectTitle;
    private static Button quickMatchItem;
    private static Button worldTourItem;
    private static Button practiceItem;
    private static Button survivalItem;
    private static Button practiceTitle;
    private static Button battingButton;
    private static Button bowlingButton;
    private static Button cupSelectTitle;
    private static Button[] cupItems;
    private static Button optionsButton;
    private static Button helpButton;
    private static Button quitButton;
    private static Button optionsTitle;
    private static Button replaysItem;
    private static TextLabel replayLabel;
    private static FrameSprite replayToggle;
    private static Button volumeItem;
    private static Button soundToggle;
    private static TextLabel soundLabel;
    private static FrameSprite soundToggleImage;
    private static MultiplayerMenu multiplayerMenu;
    private static Button helpTitle;
    private static Button controlsItem;
    private static Button tutorialItem;
    private static Button creditsItem;
    private static Button aboutItem;
    private static FrameSprite leftTriWidget;
    private static FrameSprite rightTriWidget;
    /**
     * Animation files kept so that onPause and the hiscore and cup screens can reload their images
     * after onResume has released memory.
     */
    public static AnimationSet menuAnims;
    public static AnimationSet barsFile;
    public static AnimationSet cupsFile;
    public static AnimationSet posesFile;
    /**
     * Shows the cup picture beside a hiscore title; showCupHiscores sets its frame to the cup id.
     */
    public static FrameSprite cupWidget;
    public static Button cupStatus;
    /**
     * Top edge at which bar frames 0 and 3 are drawn in the soft-key strip, computed once in
     * load().
     */
    public static int buttonY;
    /**
     * Copied from the main menu's bounds in load() and reused for every other menu screen and for
     * the overlay's vertical centring.
     */
    public static int menuTop;
    public static int menuHeight;
    /**
     * Width of the first location marker frame, or 0 when markers are missing; the location column
     * gets this plus 8.
     */
    public static int leftColumnWidth;
    
    /**
     * Shown one at a time on the pre-match popup; tipIndex walks through them with wrap-around.
     */
    private static String[] tips = {
        "HIT THE BALL WITH FULL POWER TO SCORE A SIX",
        "HIT BONUS OBJECTS TO SCORE MORE POINTS",
        "HIT ALL BONUS OBJECTS TO GET A MEGA BONUS!",
        "HIT THE BALL WITH THE EDGE OF THE BAT TO SEND THE BALL LEFT OR RIGHT - BUT DON'T MISS IT!",
        "GET MORE CONTROL OVER BATTING SHOTS DIRECTION BY PRESSING LEFT, RIGHT OR UP AFTER RELEASING FIRE",
        "AIM LOWER POWER BATTING SHOTS TO THE LEFT OR RIGHT TO AVOID BEING CAUGHT",
        "HIT SIXES AND FOURS TO INCREASE SUPER-SHOT POWER",
        "SOME ANIMALS CAN BE HIT TO GAIN FULL SUPER-SHOT POWER",
        "SUPER-SHOTS DOUBLE RUNS SCORED",
        "AIM SUPER-SHOTS TO HIT MULTIPLE BONUS OBJECTS",
        "SUPER-SHOT POWER LOST IF BATTER HIT BY BALL",
        "SUPER-BALL POWER LOST IF BOWLER MISSES A CATCH",
        "HIT FAST BALLS AND SUPER BALLS WITH THE CENTRE OF THE BAT, OR YOU'LL BE IN TROUBLE!",
        "JUST AS THE BALL REACHES THE BOWLER, PRESS 5 TO CATCH IT",
        "SPIN BALLS (BLUE ARROW) CHANGE DIRECTION WHEN THEY BOUNCE",
        "SEAM BALLS (GREEN ARROW) CURVE IN THE AIR",
        "FAST BALLS (YELLOW ARROW) CAN'T BE HIT AS HARD AS SPIN OR SEAM BALLS"
    };
    
    /**
     * Stays -1 until pickRandomTip runs; after that it always holds the index of the tip on
     * screen.
     */
    private int tipIndex = -1;
    
    // Per link message code: greater than zero when an int value follows the code
    public static final int[] unlockLevels = {
        2, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
        2, 2, 2, 2, 2, 0, 0
    };
    
    /**
     * Running total over a survival run: runs from each match plus a bonus for each beaten
     * opponent; reset to 0 by exitMatch.
     */
    public int survivalScore = 0;
    /**
     * Decides what the next OK on the survival result screen does: true moves to the next
     * opponent, false goes to showDefeat.
     */
    public boolean survivalWon = false;
    /**
     * Placement from saveSurvivalScore, read by showDefeat: 1 is top, above 1 is a lower hiscore,
     * and below 1 (including the initial -1) means no hiscore.
     */
    private int hiscoreRank = -1;
    
    /**
     * Indexed by cupIndex and cupBest[2], so its order must match CUP_TRIALS, CUP_CRICKET_MASTERS
     * and CUP_THE_CINDERS.
     */
    public static final String[] cupNames = {
        "THE TRIALS",
        "CRICKET MASTERS",
        "THE CINDERS"
    };
    
    /**
     * Screen to open once the unlock chain is over: matchScreen after an opponent or location
     * unlock, null after a cup unlock, which leads to the main menu.
     */
    private Widget nextScreen;
    // Highest unlocked opponent, location and cup
    public static int[] cupBest = new int[] { 1, 0, 0 };
    /**
     * A stack of cupBest slot ids (0 opponent, 1 location, 2 cup) pushed by recordCupBest and
     * popped by showUnlockFeature. A single update() pushes at most three, when all three slots
     * improve on a final.
     */
    private static int[] unlockQueue = new int[3];
    /**
     * Number of entries in unlockQueue, which is also the next free slot; showUnlockFeature
     * decrements it before reading.
     */
    private static int unlockCount = 0;
    
    // Direction of the hiscore auto-scroll
    private boolean scrollRight = true;
    /**
     * A millisecond clock kept within 0 to 1000 by tick and updateTitle. draw uses its halves to
     * blink the title prompt and the link indicator.
     */
    private static int ticks = 0;
    /**
     * Horizontal position of the selected item's moving bar in 16.16 fixed point, wrapped into 0
     * to screenWidth << 16 by paintMenuItems.
     */
    public static int scrollOffset = 0;
    /**
     * Counts 0 to 500 ms; paintConfetti shows frame 1 of each piece during the upper half.
     */
    private int confettiTimer = 0;
    /**
     * Position and velocity of 30 pieces in 16.16 fixed point, index [i][0] for x and [i][1] for
     * y.
     */
    private int[][] confettiPos = new int[30][2];
    private int[][] confettiVel = new int[30][2];
    
    /**
     * Buttons built with a screen are tied to that screen. Those built with a boolean are told
     * apart in onEnter(Widget, Button) by reference, so each must be its own object. Labels come
     * later, from initOptionMenus.
     */
    static
    {
        new Button(false);
        continueButton = new Button(true);
        startButton = new Button(true);
        hiscoresButton = new Button(hiscoreSelectMenu);
        gameSelectTitle = new Button(false);
        practiceTitle = new Button(false);
        battingButton = new Button(true);
        bowlingButton = new Button(true);
        cupSelectTitle = new Button(false);
        cupItems = new Button[] {
            new Button(true), new Button(true), new Button(true)
        };
        optionsButton = new Button(optionsMenu);
        helpButton = new Button(helpMenu);
        quitButton = new Button(true);
        optionsTitle = new Button(false);
        replaysItem = new Button(true);
        volumeItem = new Button(true);
        soundToggle = new Button(true);
        multiplayerMenu = new MultiplayerMenu();
        helpTitle = new Button(false);
        controlsItem = new Button(controlsScreen);
        new Button(false);
        tutorialItem = new Button(true);
        creditsItem = new Button(creditsScreen);
        aboutItem = new Button(aboutScreen);
        cupStatus = new Button(false);
    }
    
    /**
     * Registers this object as the shared instance used by the static helpers.
     */
    public GameData()
    {
        instance = this;
    }
    
    /** Handles the end of a match: new personal bests, cup progress or defeat */
    public final void update()
    {
        // Personal bests are tracked only for single-player quick match and world tour; a linked
        // match skips straight to the mode handling below.
        if ((gameMode == GAME_WORLD_TOUR || gameMode == GAME_QUICK_MATCH)
            && matchState == 0)
        {
            // Our runs minus the opponent's; it can be zero or negative. For example, 120 to 95
            // gives a margin of 25.
            int margin = CricketGame2.match.runTotals[0] - CricketGame2.match.runTotals[1];
            // World tour and quick match keep separate tables, each keyed by opponent index.
            HiScoreTable hiScores = gameMode == GAME_WORLD_TOUR
                                    ? GameApp.hiScores : GameApp.hiScoresQM;
            
            // The popup below uses command 13, and processState handles that by calling update()
            // again. The cup and defeat handling further down runs only on a pass where
            // canIncrease returns false.
            if (hiScores.canIncrease(Session.selectedIndex, margin))
            {
                hiScores.setEntry(Session.selectedIndex, margin, CricketGame2.level);
                // A right action of -1 leaves only OK on the popup, and the empty text is replaced
                // by the content added below.
                showMenu("", 13, -1, true);
                
                // Keeps the popup above the soft-key strip; showDefeat, showMatchResult and
                // showTip set the same height.
                Canvas2.menuScreen.bounds.height = GameScreenBase.screenHeight - buttonMargin;
                Canvas2.menuScreen.addImage(rosetteImage, 0);
                Canvas2.menuScreen.addText(Canvas2.bodyFont,
                                       "\n\nNEW PERSONAL BEST!\nAGAINST\n\n");
                // Frame 1 of the portrait strip sits between the heading and the opponent's name.
                Canvas2.menuScreen.addImage(Session.portraitStrip, 1);
                Canvas2.menuScreen.addText(Canvas2.bodyFont,
                                       "\n" + Session.PLAYER_NAMES[Session.selectedIndex]
                                       + "\n\n" + "WINNING MARGIN:");
                Canvas2.menuScreen.addText(Canvas2.titleFont,
                                       "\n+" + margin + " RUNS");
                Canvas2.menuScreen.layout();
                // Plays track 4 on channel 0 once, without looping, for the new best.
                SoundManager.queueTrack(0, 4, false);
                return;
            }
        }
        
        // World tour: a win or a tie advances, and a loss falls through to showDefeat.
        if (gameMode == GAME_WORLD_TOUR)
        {
            // The comparison is >=, so a tied score counts as a win.
            if (CricketGame2.match.runTotals[0]
                >= CricketGame2.match.runTotals[1])
            {
                // The final is round cupIndex + 2. For example, the Trials final is round 2
                // (rounds 0 to 2, three stages), the Masters final is round 3 and the Cinders
                // final is round 4, matching the 3, 4 and 5 stages in the mode text.
                if (LocationSelectScreen.locationIndex
                    == (cupIndex + 2))
                {
                    // Won the final of the cup
                    if (cupIndex < CUP_THE_CINDERS)
                    {
                        // These three calls push cup, location and opponent in that order, so
                        // showUnlockFeature shows them in reverse. Winning the Cinders records
                        // nothing, because no higher cup or opponent follows.
                        recordCupBest(2, cupIndex + 1);
                        recordCupBest(1,
                                      LocationSelectScreen.currentLocationIndex());
                        // getOpponentIndex(round + 1) of a final is the first opponent of the next
                        // cup. For example, the Trials final, round 2, gives 4, the first Cricket
                        // Masters opponent.
                        recordCupBest(0,
                                      getOpponentIndex(LocationSelectScreen.locationIndex + 1));
                    }
                    
                    // cupWinScreen is filled when onEnter sees it (showCupWin), so setting the
                    // pending screen and activating it is enough here.
                    Canvas2.pendingScreen = cupWinScreen;
                    pendingTutorial = false;
                    activatePending();
                    return;
                }
                
                // Progress to next round
                recordCupBest(1,
                              LocationSelectScreen.currentLocationIndex());
                // Unlocks the opponent of the next round. For example, in the Trials after round
                // 0, getOpponentIndex(1) returns 2.
                recordCupBest(0,
                              getOpponentIndex(LocationSelectScreen.locationIndex + 1));
                
                // When anything new was unlocked, the unlock screen comes first; dismissing it in
                // keyPressed2 advances the location itself.
                if (showUnlockFeature())
                {
                    Canvas2.pendingScreen = unlockScreen;
                    activatePending();
                    return;
                }
                
                // Queues the next round's location before the location screen becomes active
                // again.
                matchScreen.setPendingLocation(
                    LocationSelectScreen.locationIndex + 1);
                Canvas2.pendingScreen = matchScreen;
                activatePending();
                return;
            }
            
            // Lost the match
            showDefeat();
            return;
        }
        
        // Practice and survival end in the main menu when played alone. A linked match always
        // reaches showDefeat, whose linked branch asks REMATCH?.
        if (matchState == 0)
        {
            GameApp.showMainMenu();
            return;
        }
        
        showDefeat();
    }
    
    /** Show the defeat/loss popup with rematch option */
    private void showDefeat()
    {
        // The text passed here is discarded by clear() below. Command 11 retries at once through
        // exitMatch(true), and command 12 ends any link and returns to game select.
        showMenu("YOU LOST.\nRETRY?", 11, 12, true);
        
        Canvas2.menuScreen.bounds.height = GameScreenBase.screenHeight - buttonMargin;
        Canvas2.menuScreen.clear();
        
        // Survival shows its hiscore outcome, taken from hiscoreRank as set by saveSurvivalScore.
        if (gameMode == GAME_SURVIVAL)
        {
            // Covers both the initial -1 and a placement of 0, which saveSurvivalScore does not
            // insert into the table.
            if (hiscoreRank < 1)
            {
                Canvas2.menuScreen.addImage(freddieImage, 0);
                Canvas2.menuScreen.addText(Canvas2.bodyFont,
                                       "\n\nNO HISCORE THIS TIME.\n\nRETRY?");
            }
            else
            {
                Canvas2.menuScreen.addImage(freddieImage, 1);
                
                // Rank 1 gets a short message; lower ranks quote the rank and the total score.
                if (hiscoreRank == 1)
                    Canvas2.menuScreen.addText(Canvas2.bodyFont,
                                           "\n\nYOU ARE #1\n\nPLAY AGAIN?");
                else
                    Canvas2.menuScreen.addText(Canvas2.bodyFont,
                                           "\n\nWELL DONE, YOU GOT HISCORE #"
                                           + hiscoreRank + "!\nTHINK YOU CAN IMPROVE ON "
                                           + survivalScore + " POINTS?\nHAVE ANOTHER GO?");
            }
        }
        else if (matchState == 0)
        {
            // Single-player loss in quick match or world tour.
            Canvas2.menuScreen.addImage(freddieImage, 0);
            Canvas2.menuScreen.addText(Canvas2.titleFont, "\n\nYOU LOST. RETRY?");
        }
        else
        {
            // Linked match: offers a rematch with the bt image instead of the portrait.
            Canvas2.menuScreen.addImage(buttonBgImage, 0);
            Canvas2.menuScreen.addText(Canvas2.titleFont, "\n\nREMATCH?");
        }
        
        Canvas2.menuScreen.layout();
        SoundManager.queueTrack(0, 0, true);
    }
    
    /** Show the personal best before a match, or start the match */
    public final void showMatchResult()
    {
        // Quick match or world tour played alone: the personal best against this opponent is shown
        // before play. Every other case starts the match at once.
        if (gameMode < GAME_PRACTICE && matchState == 0)
        {
            HiScoreTable hiScores = gameMode == GAME_WORLD_TOUR
                                    ? GameApp.hiScores : GameApp.hiScoresQM;
            // Read before branching, because both texts quote it: as the best so far, or as the
            // margin still needed.
            int oldScore = hiScores.getValue(Session.selectedIndex);
            
            // A clampIndex result of 0 selects the "YOUR PERSONAL BEST" text; any other value
            // selects "NO HISCORE SET". Both popups use command 14, which continues to a random
            // tip.
            if (hiScores.clampIndex(Session.selectedIndex) == 0)
            {
                showMenu("", 14, -1, true);
                
                Canvas2.menuScreen.bounds.height = GameScreenBase.screenHeight - buttonMargin;
                Canvas2.menuScreen.addImage(rosetteImage, 0);
                Canvas2.menuScreen.addText(Canvas2.bodyFont,
                                       "\n\nYOUR PERSONAL BEST\nAGAINST\n\n");
                Canvas2.menuScreen.addImage(Session.portraitStrip, 1);
                Canvas2.menuScreen.addText(Canvas2.bodyFont,
                                       "\n" + Session.PLAYER_NAMES[Session.selectedIndex]
                                       + "\n\n" + "WINNING MARGIN:");
                Canvas2.menuScreen.addText(Canvas2.titleFont,
                                       "\n+" + oldScore + " RUNS");
                Canvas2.menuScreen.layout();
            }
            else
            {
                // The same layout as above with the alternate wording; the tip and match start
                // follow through command 14.
                showMenu("", 14, -1, true);
                
                Canvas2.menuScreen.bounds.height = GameScreenBase.screenHeight - buttonMargin;
                Canvas2.menuScreen.addImage(rosetteImage, 0);
                Canvas2.menuScreen.addText(Canvas2.bodyFont,
                                       "\n\nNO HISCORE SET\nAGAINST\n\n");
                Canvas2.menuScreen.addImage(Session.portraitStrip, 1);
                Canvas2.menuScreen.addText(Canvas2.bodyFont,
                                       "\n" + Session.PLAYER_NAMES[Session.selectedIndex]
                                       + "\n\n" + "WINNING MARGIN FOR HISCORE: +" + oldScore
                                       + " RUNS");
                Canvas2.menuScreen.layout();
            }
            
            return;
        }
        
        // Start without a popup: the location chosen on the location screen sets the game level,
        // and state 2 switches to play.
        GameApp.game.setLevel(LocationSelectScreen.currentLocationIndex());
        GameApp.setState(2);
    }
    
    /** Pick and show a random tip */
    private void pickRandomTip()
    {
        // The random index is moved on one place before it is shown, so the tip shown is (r + 1)
        // mod 17. For example, r = 16 shows tip 0.
        tipIndex = CricketGame.randomBetween(0, tips.length - 1);
        
        showMenu("", 15, -1, true);
        // Command 15 of this popup starts the match, and MORE (key -7) advances the tip through
        // command 16.
        tipIndex = (tipIndex + 1) % tips.length;
        showTip(tipIndex);
    }
    
    /** Show a tip popup */
    private void showTip(int index)
    {
        // clear() drops whatever showMenu put on the popup, so the tip text alone fills it.
        Canvas2.menuScreen.bounds.height = GameScreenBase.screenHeight - buttonMargin;
        Canvas2.menuScreen.clear();
        Canvas2.menuScreen.addImage(tipIconImage, 0);
        Canvas2.menuScreen.addText(Canvas2.titleFont, "\n\nTOP TIP:\n\n");
        Canvas2.menuScreen.addText(Canvas2.bodyFont,
                               "\n" + tips[index]);
        Canvas2.menuScreen.layout();
        // Turns on the OK/MORE soft keys and the -7 handling in keyPressed2.
        tipShown = true;
    }
    
    /** Loads the fonts and menu graphics and builds all menu screens */
    public final void load()
    {
        // Load fonts
        AnimationSet font1 = new AnimationSet(
            "/display-small.is.anim", true, true);
        // The small font is required. The big font falls back to it when its sequence is missing,
        // so titleFont and bodyFont may then be the same object.
        Canvas2.bodyFont = new BitmapFont(
            font1, "display-small");
        
        AnimationSet font2Set = new AnimationSet(
            "/display-big.is.anim", true, true);
        
        // A null sequence means the big font file lacks a display-big entry.
        if (font2Set.getSequence("display-big") != null)
        {
            Canvas2.titleFont = new BitmapFont(
                font2Set, "display-big");
        }
        else
        {
            Canvas2.titleFont = Canvas2.bodyFont;
        }
        
        // Applied after the fallback so both fonts end up with zero spacing even when they are the
        // same object.
        Canvas2.titleFont.charSpacing = 0;
        Canvas2.bodyFont.charSpacing = 0;
        
        // Load menu images
        barsFile = new AnimationSet("/menubars.is.anim", true, false);
        // This bar sequence is GameData's own; Canvas2.barImage below is a different sequence, the
        // soft-key strip.
        barImage = barsFile.getSequence("bar");
        
        menuAnims = new AnimationSet("/menu.is.anim", true, false);
        menuTitleImage = menuAnims.getSequence("menu-title");
        // Its first frame's height becomes buttonMargin, and frame 1's height sets the soft-key
        // label line in paintButtons.
        Canvas2.barImage = menuAnims.getSequence("button");
        // Frame 0 shows on and frame 1 off for the sound and replay toggles.
        Canvas2.iconImage = menuAnims.getSequence("button-icon");
        stickImage = menuAnims.getSequence("stick");
        leftTriImage = menuAnims.getSequence("left-tri");
        rightTriImage = menuAnims.getSequence("right-tri");
        lockImage = menuAnims.getSequence("lock");
        tipIconImage = menuAnims.getSequence("tip");
        rosetteImage = menuAnims.getSequence("roset");
        buttonBgImage = menuAnims.getSequence("bt");
        confettiImages[0] = menuAnims.getSequence("confetti-1");
        confettiImages[1] = menuAnims.getSequence("confetti-2");
        confettiImages[2] = menuAnims.getSequence("confetti-3");
        confettiImages[3] = menuAnims.getSequence("confetti-4");
        
        // Built here because initOptionMenus reads their widths to lay out the volume row.
        leftTriWidget = new FrameSprite(leftTriImage, 0);
        rightTriWidget = new FrameSprite(rightTriImage, 0);
        
        // The cup file is optional: code that uses cupImage checks it for null.
        cupsFile = new AnimationSet("/cups.is.anim", false, false);
        cupImage = cupsFile.getSequence("cup");
        
        posesFile = new AnimationSet("/poses.is.anim", true, false);
        freddieImage = posesFile.getSequence("freddie");
        
        setBackdrop("/slglogo.png");
        
        // The same rule onEnter applies on each return to the main menu.
        continueButton.enabled = !CricketGame2.isBallInPlay();
        // Height of the soft-key strip; menus and popups stop this far above the bottom edge.
        buttonMargin = Canvas2.barImage.regions[0].height;
        
        // x and width go through toScreenX, the same helper setState uses to place the overlay.
        mainMenu.bounds.x = GameScreenBase.toScreenX(74);
        mainMenu.bounds.width = GameScreenBase.toScreenX(102);
        mainMenu.wrap = true;
        // Starts just below the title image and ends 4 pixels inside the soft-key strip. For
        // example, a 320-pixel screen, a 60-pixel title and a 30-pixel strip give y = 62 and
        // height 320 - 62 - 30 + 4 = 232.
        mainMenu.bounds.y = menuTitleImage.regions[0].height + 2;
        mainMenu.bounds.height = GameScreenBase.screenHeight
                                    - mainMenu.bounds.y - buttonMargin + 4;
        
        // menuTop and menuHeight are the main menu's top and height. Every other menu screen below
        // gets the same area.
        menuTop = mainMenu.bounds.y;
        // All later menus and the multiplayer menu reuse this top and height.
        menuHeight = mainMenu.bounds.height;
        
        // Same area for the other menu screens
        Rect r1 = controlsScreen.bounds;
        // Only y and height are shared; each screen's x and width stay as constructed.
        Rect r2 = aboutScreen.bounds;
        Rect r3 = cupSelectMenu.bounds;
        Rect r4 = gameSelectMenu.bounds;
        Rect r5 = practiceSelectMenu.bounds;
        Rect r6 = hiscoreSelectMenu.bounds;
        Rect r7 = optionsMenu.bounds;
        Rect r8 = helpMenu.bounds;
        
        // Chained assignment gives all eight the same top and height.
        r1.y = r2.y = r3.y = r4.y = r5.y = r6.y = r7.y = r8.y = menuTop;
        r1.height = r2.height = r3.height = r4.height = r5.height = r6.height = r7.height = r8.height = menuHeight;
        
        creditsScreen.bounds.y = menuTop;
        creditsScreen.bounds.height = menuHeight;
        
        // Copies from cupSelectMenu, which was just set to menuTop and menuHeight.
        MultiplayerMenu.menu.bounds.y = cupSelectMenu.bounds.y;
        MultiplayerMenu.menu.bounds.height = cupSelectMenu.bounds.height;
        
        Rect r9 = survivalResultScreen.bounds;
        Rect r10 = hiscoreScreen.bounds;
        Rect r11 = unlockScreen.bounds;
        Rect r12 = modeInfoScreen.bounds;
        Rect r13 = cupWinScreen.bounds;
        
        // Full-height screens reach from the top to 4 pixels into the soft-key strip. For example,
        // 320 - 30 + 4 = 294. Only the height is set.
        int boardY = GameScreenBase.screenHeight - buttonMargin + 4;
        r13.height = r12.height = r11.height = r10.height = r9.height = boardY;
        
        // Centres bar frame 0 inside the soft-key strip. For example, a 320-pixel screen, a
        // 30-pixel strip and a 20-pixel bar give 290 + 5 = 295.
        buttonY = GameScreenBase.screenHeight - Canvas2.barImage.regions[0].height
                          + (Canvas2.barImage.regions[0].height - barImage.regions[0].height) / 2;
        
        // Each screen is built separately, so one failing constructor leaves just that field null
        // while load goes on.
        try
        {
            matchScreen = new LocationSelectScreen();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        
        try
        {
            worldScreen = new Session();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        
        try
        {
            helpScreen = new Statistics();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        
        // Built here rather than in the static block; the world tour and practice items carry the
        // menus they lead to.
        quickMatchItem = new Button(true);
        worldTourItem = new Button(cupSelectMenu);
        practiceItem = new Button(practiceSelectMenu);
        survivalItem = new Button(true);
        
        // Without the cup file, cupStatus keeps no target and the header uses the text-only layout
        // below.
        if (cupImage != null)
        {
            cupWidget = new FrameSprite(cupImage, 0);
            cupStatus.target = cupWidget;
        }
        
        // Placeholder title; each show*Hiscores method clears and refills it before showing the
        // screen.
        hiscoreTitle.alignFlags = 3;
        hiscoreTitle.addText(Canvas2.titleFont, "HISCORES\nTHE CINDERS");
        hiscoreTitle.layout();
        
        if (cupImage != null)
        {
            // Title and cup share the screen width, and the header is as tall as cup frame 1.
            hiscoreHeader.addChild(hiscoreTitle,
                                             GameScreenBase.screenWidth
                                             - cupImage.regions[1].width);
            hiscoreHeader.addChild(cupStatus, cupImage.regions[1].width);
            hiscoreScreen.addChild(hiscoreHeader,
                                               cupImage.regions[1].height);
            // The scoreboard gets three portrait rows or the space left under the header,
            // whichever is smaller. For example, 40-pixel portraits give 120, and 294 - 50 = 244
            // leaves room, so the result is 120.
            hiscoreScreen.addChild(scoreBoard, Session.portraitImage.regions[0].height
                                                      * 3 < GameScreenBase.screenHeight
                                                      - buttonMargin + 4 - cupImage.regions[1].height ?
                                                      Session.portraitImage.regions[0].height * 3 :
                                                      GameScreenBase.screenHeight
                                                      - buttonMargin + 4 - cupImage.regions[1].height);
        }
        else
        {
            // Without cup art, the title takes the full width and a header of two title lines.
            hiscoreHeader.addChild(hiscoreTitle, GameScreenBase.screenWidth);
            hiscoreScreen.addChild(hiscoreHeader,
                                               Canvas2.titleFont.getLineHeight() * 2);
            // With portraits, the same minimum of three rows and the remaining space; without
            // them, all of the remaining space.
            if (Session.portraitImage != null)
                hiscoreScreen.addChild(scoreBoard,
                                                   Session.portraitImage.regions[0].height * 3 <
                                                   GameScreenBase.screenHeight - buttonMargin + 4
                                                   - Canvas2.titleFont.getLineHeight() * 2 ?
                                                   Session.portraitImage.regions[0].height * 3 :
                                                   GameScreenBase.screenHeight - buttonMargin + 4
                                                   - Canvas2.titleFont.getLineHeight() * 2);
            else
                hiscoreScreen.addChild(scoreBoard,
                                                   GameScreenBase.screenHeight - buttonMargin + 4
                                                   - Canvas2.titleFont.getLineHeight() * 2);
        }
        
        // Score board columns
        locationColumn.alignFlags = opponentColumn.alignFlags = marginColumn.alignFlags = 1;
        
        // Location markers may be missing, in which case the column shows pitch descriptions and
        // its width falls back to 8.
        leftColumnWidth = LocationSelectScreen.locationMarkers != null
                                          ? LocationSelectScreen.locationMarkers.regions[0].width : 0;
        
        scoreBoard.addChild(locationColumn, leftColumnWidth + 8);
        
        // 64 is used when there are no portraits.
        int flagWidth = Session.portraitImage != null
                        ? Session.portraitImage.regions[0].width : 64;
        
        scoreBoard.addChild(opponentColumn, flagWidth);
        // The margin column fits about three title-font letters, enough for values such as +25.
        scoreBoard.addChild(marginColumn,
                                       Canvas2.titleFont.measure("ABC").width);
        
        // Needs the fonts, iconImage and the triangle widgets loaded above.
        initOptionMenus();
        
        // Add items to menu screens
        mainMenu.addItem(continueButton);
        // setState slides these items in and out, timed by their count.
        mainMenu.addItem(startButton);
        mainMenu.addItem(hiscoresButton);
        mainMenu.addItem(optionsButton);
        mainMenu.addItem(helpButton);
        mainMenu.addItem(quitButton);
        
        // MultiplayerMenu.init runs after its item is placed in the game select list.
        gameSelectMenu.addItem(gameSelectTitle);
        gameSelectMenu.addItem(quickMatchItem);
        gameSelectMenu.addItem(worldTourItem);
        gameSelectMenu.addItem(survivalItem);
        gameSelectMenu.addItem(practiceItem);
        gameSelectMenu.addItem(MultiplayerMenu.menuItem);
        // Prepares the multiplayer screens once its entry exists in gameSelectMenu.
        MultiplayerMenu.init();
        
        // This order puts cup 0 at item 3, the offset paintMenuItems assumes for locked cups.
        hiscoreSelectMenu.addItem(hiscoresTitle);
        hiscoreSelectMenu.addItem(quickMatchHiscoreItem);
        hiscoreSelectMenu.addItem(survivalHiscoreItem);
        hiscoreSelectMenu.addItem(cupHiscoreItems[0]);
        hiscoreSelectMenu.addItem(cupHiscoreItems[1]);
        hiscoreSelectMenu.addItem(cupHiscoreItems[2]);
        
        // Title first, then cups 0 to 2, so item i is cup i - 1, the offset used by draw and
        // paintMenuItems for lock marks.
        cupSelectMenu.addItem(cupSelectTitle);
        cupSelectMenu.addItem(cupItems[0]);
        cupSelectMenu.addItem(cupItems[1]);
        cupSelectMenu.addItem(cupItems[2]);
        
        practiceSelectMenu.addItem(practiceTitle);
        practiceSelectMenu.addItem(battingButton);
        practiceSelectMenu.addItem(bowlingButton);
        
        // onEnter and keyPressed2 find the volume and toggle rows by reference, not by position.
        optionsMenu.addItem(optionsTitle);
        optionsMenu.addItem(replaysItem);
        optionsMenu.addItem(soundToggle);
        optionsMenu.addItem(volumeItem);
        
        // The tutorial item starts play directly, in onEnter(Widget, Button); the others carry
        // their screens.
        helpMenu.addItem(helpTitle);
        helpMenu.addItem(controlsItem);
        helpMenu.addItem(tutorialItem);
        helpMenu.addItem(creditsItem);
        helpMenu.addItem(aboutItem);
    }
    
    /** Whether the link message with this code carries a value */
    public static boolean isUnlocked(int index)
    {
        // True exactly when unlockLevels[index] is positive. For example, codes 1, 19 and 20 give
        // false and code 0 gives true. An index outside 0 to 20 throws.
        if (unlockLevels[index] > 0)
        {
            return true;
        }
        
        return false;
    }
    
    // ============================================================
    // LINK MESSAGES
    // ============================================================
    
    public static void sendValue(int updateCode, int value)
    {
        // The code goes out as one byte, followed by a four-byte int only for codes whose
        // unlockLevels entry is positive. For example, sendValue(19, 1) writes just the byte 19,
        // and the 1 is not sent.
        Storage.writeByte((byte) updateCode);
        
        // The receiver needs the same table to know whether to read an int after the code byte.
        if (unlockLevels[updateCode] > 0)
        {
            Storage.writeInt(value);
        }
    }
    
    /**
     * Applies a code received from the other player. Codes 1, 19 and 20 ignore the value, matching
     * the codes sent without one.
     */
    public static void applyRemoteCommand(int updateCode, int value)
    {
        switch (updateCode)
        {
            // The other player moved the location cursor; refreshLocation updates the shared
            // location screen.
            case 0:
                LocationSelectScreen.locationIndex = value;
                matchScreen.refreshLocation();
                return;
                
            case 1:
                matchScreen.startMatch();
                return;
                
            // Codes 2 to 16 copy the other player's aim, power, ball and shot values into the
            // running match, so both simulations use the same inputs.
            case 2:
                CricketGame2.match.wobble = value;
                return;
                
            case 3:
                CricketGame2.match.trajectoryShift = value;
                return;
                
            case 4:
                CricketGame2.match.aimAngle = value;
                return;
                
            case 5:
                CricketGame2.match.batPower = value;
                return;
                
            // The bowl meter value is stored before setState(3), so the new state already sees it.
            case 6:
                CricketGame2.match.batAngle = value;
                CricketGame2.match.setState(3);
                return;
                
            case 7:
                CricketGame2.match.throwSpeed = value;
                return;
                
            // The ball's position arrives as three separate codes, one per axis.
            case 8:
                CricketGame2.match.ballPos[0] = value;
                return;
                
            case 9:
                CricketGame2.match.ballPos[1] = value;
                return;
                
            case 10:
                CricketGame2.match.ballPos[2] = value;
                return;
                
            case 11:
                // The velocity arrives likewise. The z component is handled last, below.
                CricketGame2.match.ballVelocity[0] = value;
                return;
                
            case 12:
                CricketGame2.match.ballVelocity[1] = value;
                return;
                
            // Code 13 both stores z and advances the match logic, so codes 8 to 12 must arrive
            // before it for the step to use a complete ball state.
            case 13:
                CricketGame2.match.ballVelocity[2] = value;
                CricketGame2.match.updateGameLogic();
                return;
                
            // Shot judgement and player actions are carried out as if local.
            case 14:
                CricketGame2.match.judgeShot(value);
                return;
                
            case 15:
                CricketGame2.match.handleAction(value);
                return;
                
            case 16:
                CricketGame2.match.curveBias = value;
                return;
                
            // Seeds the shared random generator. The host sends this right after opening the link
            // (command 8), so both sides draw the same numbers.
            case 17:
                CricketGame.random.seed(value);
                return;
                
            case 18:
                // Value 1 means the other player paused and 0 that they resumed. The first two
                // branches pause or resume for them. The last two handle a local pause already in
                // place: a remote pause then only marks pendingResume, and a later remote resume
                // clears it.
                if (value == 0 && CricketGame2.pausedByOther)
                {
                    CricketGame2.paused = false;
                    CricketGame2.pausedByOther = false;
                }
                else if (value == 1 && !CricketGame2.paused)
                {
                    CricketGame2.paused = true;
                    CricketGame2.pausedByOther = true;
                }
                else if (value == 0 && CricketGame2.pendingResume)
                {
                    CricketGame2.pausedByOther = false;
                    CricketGame2.pendingResume = false;
                }
                else if (value == 1 && CricketGame2.paused)
                {
                    CricketGame2.pausedByOther = false;
                    CricketGame2.pendingResume = true;
                }
                break;
                
            // Other player quit: clears the ball flag, leaves play if in state 2, and shows a
            // popup whose command 12 ends the link and returns to game select.
            case 19:
                CricketGame2.clearBallFlag();
                
                if (GameApp.state == 2)
                {
                    GameApp.showMainMenu();
                }
                
                instance.showMenu(
                                       "OTHER PLAYER HAS QUIT THE GAME",
                                       12, -1, true);
                return;
                
            // Restarts play at the current level on the receiving side.
            case 20:
                GameApp.game.setLevel(CricketGame2.level);
                break;
                
            default:
                break;
        }
    }
    
    /** Create the labels of all menu items */
    private void initOptionMenus()
    {
        // Setting targets here replaces any widget the buttons held; this must run after the fonts
        // exist.
        continueButton.target = new TextLabel(Canvas2.bodyFont, "CONTINUE");
        startButton.target = new TextLabel(Canvas2.bodyFont, "START");
        hiscoresButton.target = new TextLabel(Canvas2.bodyFont, "HISCORES");
        optionsButton.target = new TextLabel(Canvas2.bodyFont, "OPTIONS");
        helpButton.target = new TextLabel(Canvas2.bodyFont, "HELP");
        quitButton.target = new TextLabel(Canvas2.bodyFont, "QUIT");
        
        gameSelectTitle.target = new TextLabel(Canvas2.titleFont, "GAME SELECT");
        quickMatchItem.target = new TextLabel(Canvas2.bodyFont, "QUICK MATCH");
        worldTourItem.target = new TextLabel(Canvas2.bodyFont, "WORLD TOUR");
        practiceItem.target = new TextLabel(Canvas2.bodyFont, "PRACTICE");
        survivalItem.target = new TextLabel(Canvas2.bodyFont, "SURVIVAL MODE");
        
        cupSelectTitle.target = new TextLabel(Canvas2.titleFont, "CUP SELECT");
        
        // Cup items take their labels from cupNames, so they follow its order.
        for (int i = 0; i < 3; i++)
        {
            cupItems[i].target = new TextLabel(Canvas2.bodyFont, cupNames[i]);
        }
        
        MultiplayerMenu.createLabels();
        
        practiceTitle.target = new TextLabel(Canvas2.titleFont, "PRACTICE");
        battingButton.target = new TextLabel(Canvas2.bodyFont, "BATTING");
        bowlingButton.target = new TextLabel(Canvas2.bodyFont, "BOWLING");
        
        altHiscoresTitle.target = new TextLabel(Canvas2.titleFont, "HISCORES");
        hiscoresTitle.target = new TextLabel(Canvas2.titleFont, "HISCORES");
        
        for (int i = 0; i < 3; i++)
        {
            cupHiscoreItems[i].target = new TextLabel(Canvas2.bodyFont, cupNames[i]);
        }
        
        survivalHiscoreItem.target = new TextLabel(Canvas2.bodyFont, "SURVIVAL MODE");
        quickMatchHiscoreItem.target = new TextLabel(Canvas2.bodyFont, "QUICK MATCH");
        
        optionsTitle.target = new TextLabel(Canvas2.titleFont, "OPTIONS");
        
        // Sound volume selector
        MapWidget volLabel = new TextLabel(Canvas2.bodyFont, " VOLUME ");
        // Each offset is the width before the child plus half the child's own width. For example,
        // 8-pixel triangles around a 50-pixel label give offsets 4, 33 and 62 and a 66-pixel row.
        LinearLayout volRow = new LinearLayout(1);
        volRow.addChild(leftTriWidget, leftTriWidget.bounds.width / 2);
        volRow.addChild(volLabel, leftTriWidget.bounds.width + volLabel.bounds.width / 2);
        volRow.addChild(rightTriWidget, leftTriWidget.bounds.width + volLabel.bounds.width
                                + rightTriWidget.bounds.width / 2);
        // The row's size is set by hand before layout, as the sum of the widths and the label's
        // height.
        volRow.bounds.width = leftTriWidget.bounds.width + volLabel.bounds.width
                                                    + rightTriWidget.bounds.width;
        volRow.bounds.height = volLabel.bounds.height;
        volRow.layout();
        volumeItem.target = volRow;
        
        // Sound toggle
        soundLabel = new TextLabel(Canvas2.bodyFont, "SOUND ");
        // The starting frame follows soundOn: 0 when on, 1 when off, as processState and
        // loadSettings also use.
        soundToggleImage = new FrameSprite(Canvas2.iconImage, soundOn ? 0 : 1);
        
        LinearLayout soundRow = new LinearLayout(1);
        soundRow.addChild(soundLabel, soundLabel.bounds.width / 2);
        soundRow.addChild(soundToggleImage, soundLabel.bounds.width + soundToggleImage.bounds.width / 2);
        soundRow.bounds.width = soundLabel.bounds.width + soundToggleImage.bounds.width;
        // The row is as tall as the taller of label and icon.
        soundRow.bounds.height = soundLabel.bounds.height > soundToggleImage.bounds.height
                                                   ? soundLabel.bounds.height
                                                   : soundToggleImage.bounds.height;
        soundRow.layout();
        soundToggle.target = soundRow;
        
        // 3D replays toggle
        replayLabel = new TextLabel(Canvas2.bodyFont,
                                           "3D REPLAYS ");
        replayToggle = new FrameSprite(Canvas2.iconImage, replays3D ? 0 : 1);
        
        LinearLayout replayRow = new LinearLayout(1);
        replayRow.addChild(replayLabel, replayLabel.bounds.width / 2);
        replayRow.addChild(replayToggle, replayLabel.bounds.width + replayToggle.bounds.width / 2);
        replayRow.bounds.width = replayLabel.bounds.width + replayToggle.bounds.width;
        replayRow.bounds.height = replayLabel.bounds.height > replayToggle.bounds.height
                                                  ? replayLabel.bounds.height
                                                  : replayToggle.bounds.height;
        replayRow.layout();
        replaysItem.target = replayRow;
        
        helpTitle.target = new TextLabel(Canvas2.titleFont, "HELP");
        controlsItem.target = new TextLabel(Canvas2.bodyFont, "CONTROLS");
        tutorialItem.target = new TextLabel(Canvas2.bodyFont, "TUTORIAL");
        aboutItem.target = new TextLabel(Canvas2.bodyFont, "ABOUT");
        
        // Controls screen text
        controlsScreen.scrollBody.alignFlags = 1;
        // Cleared before filling, so a repeated call does not duplicate the text.
        controlsScreen.scrollBody.clear();
        controlsScreen.scrollBody.addText(Canvas2.titleFont, "\nCONTROLS\n");
        controlsScreen.scrollBody.addText(Canvas2.bodyFont,
                                     "\n\nMOVE BATTER:\nJOYSTICK OR 2468\n\n"
                                     + "HIT BALL:\nFIRE OR 5\n\n"
                                     + "AIM BAT:\nJOYSTICK OR 246\n\n"
                                     + "BOWL:\nFIRE OR 5\n\n"
                                     + "BOWL AIM:\nJOYSTICK OR 2468\n\n"
                                     + "CATCH:\n5 OR FIRE\n\n");
        
        creditsItem.target = new TextLabel(Canvas2.bodyFont, "CREDITS");
        // The credit text is rebuilt on every entry to the credits screen as well, so the
        // completion line appears once gameCompleted turns true.
        creditsScreen.alignFlags = 1;
        fillCredits();
        
        aboutScreen.scrollBody.alignFlags = 1;
        aboutScreen.scrollBody.clear();
        aboutScreen.scrollBody.addText(Canvas2.titleFont, "\nABOUT\n\n");
        // The version comes from the MIDlet-Version application property; MIDP returns null when
        // the attribute is absent, which would print as "Vnull".
        aboutScreen.scrollBody.addText(Canvas2.bodyFont,
                                    "\nFREDDIE FLINTOFF ALLROUND CRICKET\nV"
                                    + ((MIDlet) GameApp2.instance)
                                    .getAppProperty("MIDlet-Version")
                                    + "\n\n\n");
        aboutScreen.scrollBody.addText(Canvas2.bodyFont,
                                    "PUBLISHED BY BLUEHARBOR MEDIA LTD.\n\n"
                                    + "COPYRIGHT (C) 2006 BLUEHARBOR MEDIA LTD.\n\n"
                                    + "DEVELOPED BY NORTHWIND STUDIO LTD.\n\n\n");
        aboutScreen.scrollBody.addText(Canvas2.bodyFont,
                                    "WWW.NORTHWINDSTUDIO.EXAMPLE\n\n"
                                    + "WWW.BLUEHARBORMEDIA.EXAMPLE\n");
    }
    
    /** Fill credits screen with content */
    private static void fillCredits()
    {
        // Cleared first because onEnter calls this on each visit. The blank lines at both ends pad
        // the text scrolled by tick, which calls goBack when the scroll reports false.
        creditsScreen.clear();
        
        creditsScreen.addText(Canvas2.titleFont,
                                      "\n\n\n\n\n\n\n\n\n\n\n");
        creditsScreen.addText(Canvas2.titleFont,
                                      "FREDDIE FLINTOFF\n\n");
        creditsScreen.addText(Canvas2.bodyFont,
                                      "ALLROUND CRICKET\n\n\n"
                                      + "***\n\n\n\n");
        creditsScreen.addText(Canvas2.titleFont,
                                   "DEVELOPED BY NORTHWIND STUDIO");
        creditsScreen.addText(Canvas2.bodyFont, "\n\n\n"
                                   + "***" + "\n\n\n\n");
        
        // gameCompleted is set when the Cinders cup-win screen is dismissed.
        if (Canvas2.gameCompleted)
        {
            creditsScreen.addText(Canvas2.bodyFont,
                                          "NICE WORK: YOU HAVE COMPLETED "
                                          + "FREDDIE FLINTOFF"
                                          + " ALL ROUND CRICKET!" + "\n\n\n\n\n");
        }
        
        // Role headings use the body font and the names below them the title font.
        creditsScreen.addText(Canvas2.titleFont, "CREDITS" + "\n\n\n\n");
        creditsScreen.addText(Canvas2.bodyFont, "CODING" + "\n\n");
        creditsScreen.addText(Canvas2.titleFont, "OWEN TALBRIDGE\n\n\n\n");
        creditsScreen.addText(Canvas2.bodyFont, "ART" + "\n\n");
        creditsScreen.addText(Canvas2.titleFont, "NINA CALDWORTH\n\n\n\n");
        creditsScreen.addText(Canvas2.bodyFont, "ANIMATION" + "\n\n");
        creditsScreen.addText(Canvas2.titleFont, "PIERS HOLLOWAY\n\n\n\n");
        creditsScreen.addText(Canvas2.bodyFont, "SOUND" + "\n\n");
        creditsScreen.addText(Canvas2.titleFont, "MARTIN OAKSLEY\n\n\n\n");
        creditsScreen.addText(Canvas2.bodyFont, "PRODUCER" + "\n\n");
        creditsScreen.addText(Canvas2.titleFont, "SAMIR KHALDEN\n\n\n\n");
        creditsScreen.addText(Canvas2.bodyFont,
                                      "QUALITY ASSURANCE" + "\n\n");
        creditsScreen.addText(Canvas2.titleFont, "TARIQ MALDON\n"
                                      + "EVAN PRESCOTT\n" + "LUKAS BRENNER\n" + "DEREK TOLLAND"
                                      + "\n\n\n\n\n\n\n\n\n\n\n\n");
    }
    
    /** Show mode info screen */
    private void showModeInfo()
    {
        // Only switches screens; the text is built in onEnter through setModeInfoText, so
        // gameMode, cupIndex and practiceMode must already be set.
        requestScreen(modeInfoScreen);
    }
    
    /** Set the mode info text based on selected mode */
    private static void setModeInfoText()
    {
        // Cleared first so the previous mode's text never remains; an unknown mode leaves the
        // screen empty.
        modeInfoScreen.alignFlags = 3;
        String spacing = "\n\n";
        modeInfoScreen.clear();
        
        // World tour and practice choose their text by cupIndex and practiceMode in nested
        // switches.
        switch (gameMode)
        {
            case GAME_QUICK_MATCH:
                modeInfoScreen.addText(Canvas2.titleFont, "QUICK MATCH MODE\n");
                modeInfoScreen.addText(Canvas2.bodyFont,
                                              "\n\nPLAY A SINGLE MATCH AGAINST "
                                              + "ANY OF THE UNLOCKED CHARACTERS.\n\n"
                                              + "UNLOCK MORE OPPONENTS BY COMPLETING "
                                              + "THE CUPS IN WORLD TOUR MODE.");
                break;
                
            case GAME_WORLD_TOUR:
                modeInfoScreen.addText(Canvas2.titleFont,
                                              cupNames[cupIndex] + "\n");
                
                // The stage counts in these texts match the final round cupIndex + 2 tested in
                // update.
                switch (cupIndex)
                {
                    case CUP_TRIALS:
                        modeInfoScreen.addText(Canvas2.bodyFont,
                                                      "\n\nPIT YOUR WITS AGAINST "
                                                      + "CAPABLE, BUT NOT "
                                                      + "MASTERLY OPPOSITION."
                                                      + spacing + "DEVELOP YOUR SKILL, "
                                                      + "BUT MOST IMPORTANTLY WIN."
                                                      + spacing + "THIS IS A 3 STAGE "
                                                      + "KNOCKOUT COMPETITION.");
                        break;
                        
                    case CUP_CRICKET_MASTERS:
                        modeInfoScreen.addText(Canvas2.bodyFont,
                                                      "\n\nSTEP UP A GEAR "
                                                      + "AND FACE MORE CHALLENGING PLAYERS."
                                                      + spacing + "THIS IS A 4 "
                                                      + "STAGE KNOCKOUT COMPETITION."
                                                      + spacing + "DON'T COME "
                                                      + "HOME WITHOUT THE TROPHY.");
                        break;
                        
                    case CUP_THE_CINDERS:
                        modeInfoScreen.addText(Canvas2.bodyFont,
                                                      "\n\nTHIS IS IT, "
                                                      + "THE LEGENDARY CINDERS."
                                                      + spacing + "NOW YOU ARE "
                                                      + "UP AGAINST THE WORLDS ELITE."
                                                      + spacing + "THIS IS "
                                                      + "A 5 STAGE "
                                                      + "KNOCKOUT COMPETITION.");
                        break;
                        
                    default:
                        break;
                }
                
                break;
                
            case GAME_PRACTICE:
                // Practice text is picked by the practice mode chosen in practiceSelectMenu.
                switch (practiceMode)
                {
                    case PRACTICE_BATTING:
                        modeInfoScreen.addText(Canvas2.titleFont,
                                                      "BATTING PRACTICE MODE\n");
                        modeInfoScreen.addText(Canvas2.bodyFont,
                                                      "\n\nHIT AN UNLIMITED AMOUNT OF BOWLS "
                                                      + "FROM ANY UNLOCKED OPPONENT, "
                                                      + "ON ANY SURFACE TYPE.\n\n"
                                                      + "YOU CAN'T BE CAUGHT"
                                                      + " OR BOWLED OUT, SO GO "
                                                      + "FOR YOUR BEST SHOT!");
                        break;
                        
                    case PRACTICE_BOWLING:
                        modeInfoScreen.addText(Canvas2.titleFont,
                                                      "BOWLING PRACTICE MODE\n");
                        modeInfoScreen.addText(Canvas2.bodyFont,
                                                      "\n\nPRACTICE THROWING AN UNLIMITED "
                                                      + "AMOUNT OF BOWLS AGAINST "
                                                      + "ANY UNLOCKED OPPONENT.\n\n"
                                                      + "LEARN HOW TO "
                                                      + "OUT-SMART THAT TRICKY OPPONENT.");
                        break;
                        
                    default:
                        break;
                }
                
                break;
                
            case GAME_SURVIVAL:
                modeInfoScreen.addText(Canvas2.titleFont, "SURVIVAL MODE\n");
                modeInfoScreen.addText(Canvas2.bodyFont,
                                              "\n\nBAT AGAINST ALL 12 OPPONENTS "
                                              + "IN ORDER.\n\n"
                                              + "EACH OPPONENT GETS 3 BALLS "
                                              + "TO KNOCK YOU OUT.\n\n"
                                              + "AND YOU'VE ONLY GOT 1 WICKET!");
                break;
                
            default:
                break;
        }
        
        // Layout runs after all text is added so the block measures its final content.
        modeInfoScreen.layout();
    }
    
    /** Handle survival mode end */
    public final void onSurvivalEnd(boolean survived)
    {
        // The caller passes whether the player beat this opponent. The flag may be cleared again
        // below for the last opponent.
        this.survivalWon = survived;
        survivalResultScreen.alignFlags = 3;
        survivalResultScreen.clear();
        survivalResultScreen.addText(Canvas2.titleFont, "SURVIVAL MODE" + "\n");
        // Shows the raw opponent index, not the name.
        survivalResultScreen.addText(Canvas2.bodyFont,
                                      "OPPONENT " + Session.selectedIndex);
        
        if (survived)
        {
            // A win adds the runs plus 5 per opponent index. For example, 30 runs against opponent
            // 4 adds 30 + 20 = 50.
            survivalScore += CricketGame2.match.runTotals[0]
                             + Session.selectedIndex * 5;
            survivalResultScreen.addText(Canvas2.bodyFont,
                                          "\n\n" + "YOU BEAT "
                                          + Session.PLAYER_NAMES[Session.selectedIndex]
                                          + "!\n\n" + "SCORE: "
                                          + CricketGame2.match.runTotals[0] + "\n" +
                                          "SURVIVAL BONUS: +"
                                          + Session.selectedIndex * 5 + "\n\n");
            survivalResultScreen.addText(Canvas2.titleFont,
                                          "\nTOTAL SCORE: " + survivalScore);
            
            // After the last opponent the run ends: survivalWon is cleared so the next OK goes to
            // showDefeat, and the total is saved for its hiscore message.
            if (Session.selectedIndex >= Session.PLAYER_NAMES.length - 1)
            {
                this.survivalWon = false;
                this.saveSurvivalScore();
                survivalResultScreen.addText(
                                              Canvas2.bodyFont, "\n\nGAME COMPLETE!");
            }
        }
        else
        {
            // A loss adds the runs without a bonus and ends the run.
            survivalScore += CricketGame2.match.runTotals[0];
            survivalResultScreen.addText(Canvas2.bodyFont,
                                          "\n\nYOU WERE BEATEN BY "
                                          + Session.PLAYER_NAMES[Session.selectedIndex] + "!"
                                          + "\n\n" + "SCORE: "
                                          + CricketGame2.match.runTotals[0] + "\n" +
                                          "SURVIVAL BONUS: ZERO\n\n");
            survivalResultScreen.addText(Canvas2.titleFont,
                                          "\nTOTAL SCORE: " + survivalScore);
            // Saved before showDefeat reads hiscoreRank on the next OK.
            this.saveSurvivalScore();
            survivalResultScreen.addText(Canvas2.titleFont,
                                          "\n\nGAMEOVER");
        }
        
        survivalResultScreen.layout();
        // Both outcomes show the same screen; the key handling in keyPressed2 reads survivalWon to
        // continue.
        switchScreen(survivalResultScreen);
    }
    
    /** Save survival score to hiscore table */
    private void saveSurvivalScore()
    {
        // A new entry with the fixed name YOU and the run total.
        HighScoreEntry entry = new HighScoreEntry(survivalScore);
        entry.name = "YOU";
        // Placement is computed before inserting. Only a positive placement enters the table.
        int placement = GameApp.survivalScores.rankOf(entry);
        
        if (placement > 0)
        {
            GameApp.survivalScores.insert(entry);
        }
        
        // Kept even when not positive, so showDefeat can report that no hiscore was set.
        this.hiscoreRank = placement;
    }
    
    /** Show cup win screen */
    private void showCupWin()
    {
        // Runs from onEnter when the cup-win screen is entered; the confetti restarts above the
        // screen each time.
        this.resetAllConfetti();
        // Cup art may have been released by onResume, so it is reloaded before use.
        cupsFile.reloadAll();
        cupWinScreen.alignFlags = 3;
        cupWinScreen.clear();
        cupWinScreen.addText(Canvas2.titleFont, "NICE ONE!" + "\n\n");
        cupWinScreen.addImage(freddieImage, 1);
        
        if (cupImage != null)
        {
            // The frame number is the cup index, so the won cup's picture appears.
            cupWinScreen.addImage(cupImage, cupIndex);
        }
        
        cupWinScreen.addText(Canvas2.titleFont,
                                      "\n" + cupNames[cupIndex] + "\n\n");
        
        switch (cupIndex)
        {
            case CUP_TRIALS:
                cupWinScreen.addText(Canvas2.bodyFont,
                                              "THE TRIALS CUP IS YOURS. THIS HOWEVER, "
                                              + "IS ONLY THE BEGINNING.");
                break;
                
            case CUP_CRICKET_MASTERS:
                cupWinScreen.addText(Canvas2.bodyFont,
                                              "YOU ARE THE CRICKET MASTER! BUT TO BE CHAMP "
                                              + "YOU MUST STILL WIN THE CINDERS!");
                break;
                
            case CUP_THE_CINDERS:
                cupWinScreen.addText(
                                              Canvas2.bodyFont, "YOU DID IT! FREDDIE IS UNDISPUTED CHAMPION!");
                break;
                
            default:
                break;
        }
        
        // Plays track 1 on channel 0, looping.
        SoundManager.queueTrack(0, 1, true);
    }
    
    /** Show locked opponent message */
    public static void showLockedOpponent(int index)
    {
        // Names the locked opponent and the one before it in PLAYER_NAMES. Command 3 adds nothing
        // to super.processState, so OK simply closes the popup.
        instance.showMenu(
            Session.PLAYER_NAMES[index]
            + " IS LOCKED.\n\n" + "YOU MUST BEAT\n\n"
            + Session.PLAYER_NAMES[index - 1]
            + "\n\n" + "IN THE WORLD TOUR TO UNLOCK HIM.",
            3, -1, true);
    }
    
    /** Show the next queued unlock, if any */
    private boolean showUnlockFeature()
    {
        // Returns false with nothing to show, and the callers then move on to their next screen.
        if (unlockCount == 0)
        {
            return false;
        }
        
        unlockScreen.alignFlags = 1;
        unlockScreen.clear();
        unlockScreen.addText(Canvas2.titleFont,
                                      "\n\n\n" + "NEW FEATURE UNLOCKED!" + "\n\n");
        
        // Pops the last pushed unlock. For example, a round win that pushes location then opponent
        // shows the opponent first.
        unlockCount--;
        
        // The popped value is a cupBest slot, and the unlocked item is whatever that slot now
        // holds.
        switch (unlockQueue[unlockCount])
        {
            case 0:
                // Portraits may have been released by onResume, so they are reloaded before the
                // portrait is added.
                Session.portraitAnim.reloadAll();
                unlockScreen.addText(Canvas2.bodyFont, "\nOPPONENT" + "\n\n");
                unlockScreen.addImage(Session.portraitImage, cupBest[0]);
                unlockScreen.addText(Canvas2.bodyFont,
                                              "\n" + Session.PLAYER_NAMES[cupBest[0]]);
                // After an opponent or location unlock, the chain continues to the location
                // screen.
                nextScreen = matchScreen;
                break;
                
            case 1:
                // Location art is reloaded for the same reason.
                LocationSelectScreen.mapSet.reloadAll();
                unlockScreen.addText(Canvas2.bodyFont, "\nLOCATION" + "\n\n");
                unlockScreen.addImage(LocationSelectScreen.locationMarkers,
                                              cupBest[1]);
                unlockScreen.addText(Canvas2.bodyFont,
                                              "\n" + LocationSelectScreen.locationNames[cupBest[1]]);
                nextScreen = matchScreen;
                break;
                
            // A cup unlock ends the chain at the main menu.
            case 2:
                unlockScreen.addText(Canvas2.bodyFont, "\nCUP" + "\n\n");
                if (cupImage != null)
                {
                    unlockScreen.addImage(cupImage, cupBest[2]);
                }
                unlockScreen.addText(Canvas2.bodyFont,
                                              "\n" + cupNames[cupBest[2]]);
                // When a final pushes cup, location and opponent, the cup comes off last, so the
                // chain ends with this null.
                nextScreen = null;
                break;
                
            default:
                break;
        }
        
        unlockScreen.layout();
        
        // A cup unlock plays track 4 once. Other unlocks play track 3 unless it is already
        // playing.
        if (unlockQueue[unlockCount] == 2)
        {
            SoundManager.queueTrack(0, 4, false);
        }
        else if (SoundManager.currentTrack != 3)
        {
            SoundManager.queueTrack(0, 3, false);
        }
        
        return true;
    }
    
    /** Show hiscores for a specific cup */
    private void showCupHiscores(int cupId)
    {
        // Resets the column widths and gives the header's full width to the title; the cup art is
        // split back in below.
        setHiscoreLayout();
        
        // One row per round of this cup.
        int teamCount = LocationSelectScreen.locationTeams[cupId].length;
        
        locationColumn.clear();
        opponentColumn.clear();
        marginColumn.clear();
        // getOpponentIndex reads cupIndex, so it is set before the loop; this also changes the
        // global cup choice.
        cupIndex = cupId;
        
        String winText = "";
        
        // The cup picture and title share the header again, and the picture shows this cup's
        // frame.
        if (cupImage != null)
        {
            cupWidget.frame = cupId;
            hiscoreHeader.setChildWeight(0,
                                          GameScreenBase.screenWidth
                                          - cupImage.regions[1].width);
            hiscoreHeader.setChildWeight(1, cupImage.regions[1].width);
            cupStatus.layout();
        }
        
        hiscoreTitle.clear();
        hiscoreTitle.addText(Canvas2.titleFont,
                                      cupNames[cupId] + "\n" + "HISCORES");
        hiscoreTitle.layout();
        hiscoreHeader.layout();
        
        // Row i shows the round's location, its opponent and the best margin against them.
        for (int i = 0; i < teamCount; i++)
        {
            int pitchIndex = LocationSelectScreen.locationTeams[cupId][i];
            
            if (LocationSelectScreen.locationMarkers != null)
            {
                locationColumn.addImage(
                                              LocationSelectScreen.locationMarkers,
                                              pitchIndex);
            }
            else
            {
                locationColumn.addText(
                                              Canvas2.bodyFont,
                                              LocationSelectScreen.pitchDescriptions[pitchIndex]
                                              + "\n\n\n");
            }
            
            // clampIndex and getValue are both asked for this round's opponent.
            int opponentId = getOpponentIndex(i);
            int score = GameApp.hiScores.clampIndex(opponentId);
            int points = GameApp.hiScores.getValue(getOpponentIndex(i));
            
            // A margin is shown only for an unlocked opponent whose clampIndex is 0. Every other
            // row shows ??, and a locked opponent is drawn with the last portrait frame.
            if (opponentId <= cupBest[0] && score == 0)
            {
                winText = winText + "+" + points + "\n";
            }
            else
            {
                // The id is only replaced for drawing; the text was already chosen.
                if (opponentId > cupBest[0] &&
                    Session.portraitImage != null)
                {
                    opponentId = Session.portraitImage.count - 1;
                }
                
                winText = winText + "??" + "\n";
            }
            
            if (Session.portraitImage != null)
            {
                opponentColumn.addImage(Session.portraitImage,
                                               opponentId);
            }
            else
            {
                opponentColumn.addText(Canvas2.bodyFont,
                                               Session.PLAYER_NAMES[opponentId]
                                               + "\n\n\n");
                // Without portraits the name takes three lines, so two more newlines keep the
                // margin rows level with the names.
                winText = winText + "\n\n";
            }
        }
        
        // All margins go into one text block, one line per row.
        marginColumn.addText(CricketGame2.gameTextFont,
                                        winText);
        locationColumn.layout();
        opponentColumn.layout();
        marginColumn.layout();
        hiscoreScreen.layout();
    }
    
    /** Setup hiscore screen layout */
    private static void setHiscoreLayout()
    {
        if (Session.portraitImage != null)
        {
            // Rows are a portrait plus 4 pixels tall when portraits exist, otherwise one body-font
            // line.
            locationColumn.rowHeight =
                opponentColumn.rowHeight = marginColumn.rowHeight =
                                             Session.portraitImage.regions[0].height + 4;
        }
        else
        {
            locationColumn.rowHeight =
                opponentColumn.rowHeight = marginColumn.rowHeight =
                                             Canvas2.bodyFont.getLineHeight();
        }
        
        // Weights 0 to 2 are the location, opponent and margin columns in the order they were
        // added in load().
        if (Session.portraitImage != null)
        {
            scoreBoard.setChildWeight(0, leftColumnWidth + 8);
            scoreBoard.setChildWeight(1,
                                            Session.portraitImage.regions[0].width);
            scoreBoard.setChildWeight(2,
                                            Canvas2.titleFont.measure("ABC").width);
        }
        else
        {
            scoreBoard.setChildWeight(0,
                                            Canvas2.bodyFont.measure("AB").width);
            scoreBoard.setChildWeight(1,
                                            Canvas2.bodyFont.measure("ABCDEFGHIJ").width);
            scoreBoard.setChildWeight(2,
                                            Canvas2.titleFont.measure("ABC").width);
        }
        
        // The cup picture gets zero width here; showCupHiscores gives it space again and the other
        // views keep it hidden.
        if (cupImage != null)
        {
            hiscoreHeader.setChildWeight(0,
                                          GameScreenBase.screenWidth);
            hiscoreHeader.setChildWeight(1, 0);
        }
    }
    
    /** Show quick match hiscores */
    private void showQuickMatchHiscores()
    {
        setHiscoreLayout();
        
        // One row per opponent up to the best unlocked one, capped at 12. For example, cupBest[0]
        // = 3 gives 4 rows.
        int opponentCount = cupBest[0] + 1;
        
        if (opponentCount >= 12)
        {
            opponentCount = 12;
        }
        
        locationColumn.clear();
        opponentColumn.clear();
        marginColumn.clear();
        hiscoreTitle.clear();
        hiscoreTitle.addText(Canvas2.titleFont,
                                      "QUICK MATCH" + "\n" + "HISCORES");
        hiscoreTitle.layout();
        hiscoreHeader.layout();
        
        String winText = "";
        
        for (int i = 0; i < opponentCount; i++)
        {
            // Rows run from opponentCount down to 1. For example, 4 rows list opponents 4, 3, 2
            // and 1. The top row, cupBest[0] + 1, lies above the unlocked range, so it shows ??
            // unless the cap of 12 applies.
            int opponentId = opponentCount - i;
            // The location shown in a row comes from the table's getRank for that opponent.
            int pitchIndex = GameApp.hiScoresQM.getRank(opponentId);
            
            if (LocationSelectScreen.locationMarkers != null)
            {
                locationColumn.addImage(
                                              LocationSelectScreen.locationMarkers,
                                              pitchIndex);
            }
            else
            {
                locationColumn.addText(
                                              Canvas2.bodyFont,
                                              LocationSelectScreen.pitchDescriptions[pitchIndex]
                                              + "\n\n\n");
            }
            
            int points = GameApp.hiScoresQM.getValue(opponentId);
            int score = GameApp.hiScoresQM.clampIndex(opponentId);
            
            // The same visibility rule as the cup tables: an unlocked opponent with clampIndex 0
            // shows +points, anything else ??.
            if (opponentId <= cupBest[0] && score == 0)
            {
                winText = winText + "+" + points + "\n";
            }
            else
            {
                if (opponentId > cupBest[0] &&
                    Session.portraitImage != null)
                {
                    opponentId = Session.portraitImage.count - 1;
                }
                
                winText = winText + "??" + "\n";
            }
            
            if (Session.portraitImage != null)
            {
                opponentColumn.addImage(Session.portraitImage,
                                               opponentId);
            }
            else
            {
                opponentColumn.addText(Canvas2.bodyFont,
                                               Session.PLAYER_NAMES[opponentId]
                                               + "\n\n\n");
                winText = winText + "\n\n";
            }
        }
        
        marginColumn.addText(CricketGame2.gameTextFont,
                                        winText);
        locationColumn.layout();
        opponentColumn.layout();
        marginColumn.layout();
        hiscoreScreen.layout();
    }
    
    /** Show survival mode hiscores */
    private static void showSurvivalHiscores()
    {
        // Survival uses one text line per row and narrow number columns instead of portrait rows.
        locationColumn.rowHeight = opponentColumn.rowHeight = marginColumn.rowHeight
                                        = CricketGame2.gameTextFont.getLineHeight();
        scoreBoard.setChildWeight(0,
                                        CricketGame2.gameTextFont.measure("88").width);
        scoreBoard.setChildWeight(1,
                                        CricketGame2.gameTextFont.measure("888").width);
        scoreBoard.setChildWeight(2,
                                        Canvas2.titleFont.measure("ABCDE").width);
        
        if (cupImage != null)
        {
            hiscoreHeader.setChildWeight(0,
                                          GameScreenBase.screenWidth);
            hiscoreHeader.setChildWeight(1, 0);
        }
        
        locationColumn.clear();
        opponentColumn.clear();
        marginColumn.clear();
        hiscoreTitle.clear();
        hiscoreTitle.addText(Canvas2.titleFont,
                                      "SURVIVAL MODE" + "\n" + "HISCORES");
        hiscoreTitle.layout();
        hiscoreHeader.layout();
        // The ranks are fixed: ten lines numbered 1 to 10, whatever the table holds.
        locationColumn.addText(
                                      CricketGame2.gameTextFont,
                                      "1\n2\n3\n4\n5\n6\n7\n8\n9\n10");
        // Names go in the widest column and scores in the middle one, so the columns do not match
        // their field names here.
        marginColumn.addText(Canvas2.titleFont,
                                        GameApp.survivalScores.formatNames());
        opponentColumn.addText(CricketGame2.gameTextFont,
                                        GameApp.survivalScores.formatScores());
        locationColumn.layout();
        opponentColumn.layout();
        marginColumn.layout();
        hiscoreScreen.layout();
    }
    
    /** Get the opponent index for a round of the current cup */
    public static int getOpponentIndex(int round)
    {
        // Gives the opponent for a round of the current cup: rounds of the Trials map to 1 to 3,
        // Cricket Masters to 4 to 7 and the Cinders to 8 to 12. Opponent 0 is never drawn in a
        // cup.
        int baseIndex = round + 1;
        
        if (cupIndex == CUP_TRIALS)
        {
            return baseIndex;
        }
        
        if (cupIndex == CUP_CRICKET_MASTERS)
        {
            return baseIndex + 3;
        }
        
        // Example: Cinders round 4 gives 5 + 3 + 4 = 12, the last opponent.
        return baseIndex + 3 + 4;
    }
    
    /** Show the title screen */
    public final void onShow()
    {
        // Blocks drawing and keys while the images change.
        GameApp.transitioning = true;
        // The old backdrop reference is dropped before collecting garbage so its memory can be
        // reused for the title image.
        backdrop = null;
        GameApp2.collectGarbage();
        setBackdrop("/title.png");
        // Mask bit 4 makes any key go back.
        inputMask = 4;
        resourcesLoaded = true;
    }
    
    /** Release the menu resources */
    public final void onResume()
    {
        // The flag makes this run once per load: release the active screen, the map art and the
        // portraits, then collect garbage. The hiscore, unlock and cup screens reload what they
        // need.
        if (resourcesLoaded)
        {
            resourcesLoaded = false;
            GameApp.transitioning = true;
            GameApp2.collectGarbage();
            
            if (Canvas2.activeScreen != null)
            {
                // The active screen may be null before any screen is shown.
                Canvas2.activeScreen.release();
            }
            
            // Both files are reloaded on demand later, for example on entering the hiscore select
            // menu.
            LocationSelectScreen.mapSet.unloadAll();
            Session.portraitAnim.unloadAll();
            GameApp2.collectGarbage();
        }
    }
    
    /** Reload the menu resources */
    public final void onPause()
    {
        // Counterpart of onResume: reloads the menu images only when they were released, then
        // marks them loaded again.
        if (!resourcesLoaded)
        {
            GameApp.transitioning = true;
            GameApp2.collectGarbage();
            
            // An existing backdrop, such as the title image, is kept.
            if (backdrop == null)
            {
                setBackdrop("/menu_bg.png");
            }
            
            if (menuOverlayImage != null)
            {
                menuOverlayImage.reload();
            }
            
            // Reloads every menu image sequence, including the soft-key strip and icons.
            menuAnims.reloadAll();
            
            if (barImage != null)
            {
                // Called with 0 and 4 on the bar sequence after reload.
                barImage.updateVisible(0, 4);
            }
            
            GameApp2.collectGarbage();
            resourcesLoaded = true;
        }
    }
    
    /** Return to the main menu */
    public final void restoreMenu()
    {
        // Clears tip mode so -7 and the soft keys behave normally again.
        tipShown = false;
        super.showScreen(mainMenu);
        // draw fills the screen with this color whenever no backdrop is set.
        super.backgroundColor = 0x474e79;
        
        // Restarts track 0 only when sound is on and it is not already playing, so the music does
        // not restart on each return.
        if (soundOn && SoundManager.currentTrack != 0)
        {
            SoundManager.queueTrack(0, 0, true);
        }
    }
    
    /** Record a new unlock and queue it for display */
    private static void recordCupBest(int cupId, int unlockValue)
    {
        // Only raises a slot. For example, with cupBest[0] = 2, recordCupBest(0, 3) pushes 0 and
        // stores 3, while recordCupBest(0, 2) does nothing.
        if (cupBest[cupId] < unlockValue)
        {
            // Post-increment stores at the current count before raising it, so the queue grows
            // upward from 0.
            unlockQueue[unlockCount++] = cupId;
            cupBest[cupId] = unlockValue;
        }
    }
    
    /** Start the selected mode: location select or next survival match */
    private void exitMatch(boolean immediate)
    {
        // Called with false after the mode info OK, and with true for a retry. World tour then
        // restarts from the first round.
        if (gameMode == GAME_WORLD_TOUR && !immediate)
        {
            matchScreen.setPendingLocation(0);
        }
        
        // Quick match, world tour and practice go to the location screen. A retry skips this
        // because its caller restarts play itself.
        if (gameMode < GAME_SURVIVAL && !immediate)
        {
            Canvas2.pendingScreen = matchScreen;
            activatePending();
            return;
        }
        
        // Survival, for both a new run and a retry: the score resets, and the run restarts at
        // location 0 against opponent 1.
        if (gameMode == GAME_SURVIVAL)
        {
            survivalScore = 0;
            LocationSelectScreen.locationIndex = 0;
            Session.selectedIndex = 1;
            Session.confirmSelection();
        }
    }
    
    /** Called when switching to a new screen */
    public final void onEnter(Widget scene)
    {
        // Continue and the Start label follow whether a match is in progress, so the main menu
        // shows RESTART while a ball is in play.
        if (scene == mainMenu)
        {
            continueButton.enabled = !CricketGame2.isBallInPlay();
            TextLabel label =
                (TextLabel) startButton.target;
            label
            .setText(CricketGame2.isBallInPlay()
                                ? "RESTART" : "START");
            mainMenu.layout();
        }
        
        // inputMask bits, as read by paintButtons and handleKey: 1 draws BACK, 2 draws SELECT or
        // OK, either one draws the soft-key bar, and 4 makes any key go back.
        if (scene instanceof MenuScreen)
        {
            MenuScreen menu = (MenuScreen) scene;
            // Resetting to -1 before selectNext makes each entry start at the first selectable
            // item instead of the old one.
            menu.selected = -1;
            menu.selectNext();
            // The main menu shows SELECT only; other menus add BACK.
            inputMask = menu == mainMenu ? 2 : 3;
        }
        
        // The ifs below run in order, so a screen matched by a later test ends up with that test's
        // mask.
        if (scene instanceof ScrollScreen || scene instanceof TextBlock)
        {
            inputMask = Canvas2.gameCompleted ? 2 : 1;
        }
        
        if (scene == helpScreen)
        {
            inputMask = 4;
        }
        
        if (scene == aboutScreen || scene == controlsScreen)
        {
            inputMask = 1;
        }
        
        // The credit text is rebuilt on each visit so the completion line reflects gameCompleted.
        if (scene == creditsScreen)
        {
            inputMask = Canvas2.gameCompleted ? 2 : 1;
            fillCredits();
        }
        
        if (scene == hiscoreScreen)
        {
            inputMask = 1;
        }
        
        // Popups always show their first action, and BACK only when a second action (rightAction)
        // exists.
        if (scene == Canvas2.menuScreen)
        {
            inputMask = 2
                        | (Canvas2.rightAction == -1 ? 0 : 1);
        }
        
        // In world tour the location screen takes no soft keys, because the route is fixed; other
        // modes can select and go back.
        if (scene == matchScreen)
        {
            if (gameMode == GAME_WORLD_TOUR)
            {
                inputMask = 0;
            }
            else
            {
                inputMask = 3;
            }
        }
        
        if (scene == worldScreen)
        {
            inputMask = 4;
        }
        
        // The screen content is built on entry, so it always shows the current cupIndex.
        if (scene == cupWinScreen)
        {
            showCupWin();
            inputMask = 2;
        }
        
        if (scene == modeInfoScreen)
        {
            setModeInfoText();
            inputMask = 3;
        }
        
        if (scene == survivalResultScreen)
        {
            inputMask = 2;
        }
        
        if (scene == unlockScreen)
        {
            inputMask = 2;
        }
    }
    
    /** Tell the other player we quit and close the link */
    private static void endGame()
    {
        // Sends quit code 19, which goes out without a value, then flushes and closes the link.
        // Any exception is printed and swallowed, so callers go on even without a link.
        try
        {
            sendValue(19, 1);
            Storage.flush();
            Storage.close();
            
            // Clears the link state so later match-end handling treats play as single-player.
            if (matchState != 0)
            {
                CricketGame2.clearBallFlag();
                matchState = 0;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    /** Handle key input for menu navigation */
    public final void keyPressed2(int keyCode)
    {
        try
        {
            // Keys are ignored while the app is stopped, the menu art is released or a screen
            // change is in progress.
            if (!GameApp2.running || !resourcesLoaded
                || GameApp.transitioning)
            {
                return;
            }
            
            // Key code -7 on the multiplayer wait screen ends the link, and the key still goes on
            // to super below.
            if (Canvas2.activeScreen == MultiplayerMenu.waitScreen
                && keyCode == -7)
            {
                endGame();
            }
            
            // Key code -7 on a tip popup shows the next tip and stops here, so the base class
            // never sees it.
            if (Canvas2.activeScreen == Canvas2.menuScreen && tipShown
                && keyCode == -7)
            {
                processState(16);
                return;
            }
            
            super.keyPressed2(keyCode);
            
            // Any key on the title screen (state 0) loads the menu art, opens the main menu and
            // asks about sound through commands 17 and 18.
            if (GameApp.state == 0
                && GameScreenBase.keyState != 0)
            {
                backdrop = null;
                setBackdrop("/menu_bg.png");
                // The overlay is created only on this path, so it stays null until the title has
                // been passed.
                menuOverlayImage = ImageSequence.createFromPath(
                                 "/menu_overlay.png");
                overlayWidget =
                    new FrameSprite(menuOverlayImage, 0);
                GameApp.showMainMenu();
                showMenu("ENABLE MUSIC AND SOUNDS?",
                                               17, 18, true);
            }
            else if (GameApp.state == 1)
            {
                // Mask bit 4 makes any key go back. The help and world screens are excluded even
                // though their mask is 4.
                if ((inputMask & 4) != 0
                    && GameScreenBase.keyState != 0
                    && Canvas2.activeScreen != helpScreen
                    && Canvas2.activeScreen != worldScreen)
                {
                    goBack();
                }
                
                // 0x210 is the key-bit mask that every result screen here tests for confirming.
                if (Canvas2.activeScreen == cupWinScreen
                    && (GameScreenBase.keyState & 0x210) != 0)
                {
                    // Unlocks queued by the cup final are shown first. After The Cinders, the game is
                    // complete and the credits follow.
                    if (showUnlockFeature())
                    {
                        requestScreen(unlockScreen);
                    }
                    else if (cupIndex == CUP_THE_CINDERS)
                    {
                        Canvas2.gameCompleted = true;
                        switchScreen(creditsScreen);
                    }
                    else if (!pendingTutorial)
                    {
                        GameApp.showMainMenu();
                    }
                }
                
                // Confirming the mode description leaves it and starts the chosen mode.
                if (Canvas2.activeScreen == modeInfoScreen
                    && (GameScreenBase.keyState & 0x210) != 0)
                {
                    popScreen();
                    exitMatch(false);
                }
                
                // A won survival match moves on to the next opponent and location; a loss or a
                // completed run goes to showDefeat.
                if (Canvas2.activeScreen == survivalResultScreen
                    && (GameScreenBase.keyState & 0x210) != 0)
                {
                    // survivalWon is also false after the last opponent, so that case takes the
                    // else branch.
                    if (survivalWon)
                    {
                        if (gameMode == GAME_SURVIVAL)
                        {
                            LocationSelectScreen.locationIndex++;
                            Session.selectedIndex++;
                            Session.confirmSelection();
                        }
                    }
                    else
                    {
                        showDefeat();
                    }
                }
                
                // Each OK shows the next queued unlock. When none remain, it goes on to
                // nextScreen, or to the main menu when that is null.
                if (Canvas2.activeScreen == unlockScreen
                    && (GameScreenBase.keyState & 0x210) != 0)
                {
                    if (showUnlockFeature())
                    {
                        requestScreen(unlockScreen);
                    }
                    else if (nextScreen != null)
                    {
                        // Moves to the next round before returning to the location screen, as
                        // update does when there are no unlocks.
                        matchScreen.setPendingLocation(
                            LocationSelectScreen.locationIndex + 1);
                        requestScreen(nextScreen);
                    }
                    else
                    {
                        GameApp.showMainMenu();
                    }
                }
                
                if (Canvas2.activeScreen == optionsMenu)
                {
                    if (optionsMenu.getSelected() == volumeItem)
                    {
                        // Key bit 2 lowers and bit 4 raises the volume by 10, clamped to 0 to 100.
                        // For example, 95 + 10 gives 100.
                        if ((GameScreenBase.keyState & 2) != 0)
                        {
                            int volume =
                                SoundManager.volume - 10;
                            
                            // Sets the default volume of channel 0.
                            SoundManager.setDefaultVolume(0,
                                             volume < 0 ? 0 :
                                             volume > 100
                                             ? 100 : volume);
                        }
                        
                        if ((GameScreenBase.keyState & 4) != 0)
                        {
                            int volume = SoundManager.volume
                                                     + 10;
                            
                            SoundManager.setDefaultVolume(0,
                                             volume < 0 ? 0 :
                                             volume > 100
                                             ? 100 : volume);
                        }
                        
                        // Clears the keys so one press moves one step instead of repeating on
                        // later ticks.
                        if ((GameScreenBase.keyState & 6) != 0)
                        {
                            GameScreenBase.resetKeys();
                        }
                    }
                    
                    // Left or right on a toggle row acts as if the row were selected.
                    if (optionsMenu.getSelected() == soundToggle
                        && (GameScreenBase.keyState & 6) != 0)
                    {
                        onEnter(optionsMenu,
                                                     soundToggle);
                        GameScreenBase.resetKeys();
                    }
                    
                    if (optionsMenu.getSelected() == replaysItem
                        && (GameScreenBase.keyState & 6) != 0)
                    {
                        onEnter(optionsMenu,
                                                     replaysItem);
                        GameScreenBase.resetKeys();
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    /** Handle menu item selection for each screen */
    public final void onEnter(Widget scene, Button item)
    {
        // Ignores selections during a screen change in menu state.
        if (Canvas2.transitionState != 1
            && GameApp.state == 1)
        {
            return;
        }
        
        if (scene == mainMenu)
        {
            // Continue only acts while a match is in progress; a disabled continue item does
            // nothing.
            if (item == continueButton
                && CricketGame2.isBallInPlay())
            {
                // With input locked, it goes back through the location screen and starts timer 6
                // at 2500 ms.
                if (CricketGame2.inputLocked)
                {
                    requestScreen(matchScreen);
                    Canvas2.addTimer(6, 2500);
                }
                else
                {
                    // Resumes the level's music when vibrationOn is set, otherwise stops channel
                    // 0, then returns to play.
                    if (vibrationOn)
                    {
                        SoundManager.queueTrack(0,
                                         5 + CricketGame2.level, true);
                    }
                    else
                    {
                        SoundManager.queueStop(0);
                    }
                    
                    GameApp.setState(2);
                }
            }
            
            // With tutorialSeen set, Start plays the tutorial. Otherwise, while a match is in
            // progress, it asks for confirmation: command 4 ends the match and opens game select,
            // and command 5 resumes.
            if (item == startButton)
            {
                if (tutorialSeen)
                {
                    onEnter(helpMenu, tutorialItem);
                }
                else if (CricketGame2.isBallInPlay())
                {
                    // Command 5 resumes play only if the match is paused and input is not locked.
                    showMenu(
                                                   "STARTING A NEW GAME WILL END PREVIOUS "
                                                   + "GAME, ARE YOU SURE?", 4, 5, true);
                }
                else
                {
                    requestScreen(gameSelectMenu);
                }
            }
            
            // Command 2 ends any link and quits the app; command 3 just closes the popup.
            if (item == quitButton)
            {
                showMenu(
                                               "ARE YOU SURE YOU WANT TO QUIT?", 2, 3, false);
            }
        }
        
        if (scene == helpMenu && item == tutorialItem)
        {
            // The tutorial uses the last entries of the stat tables, opponent 1 and level -1.
            CricketGame.difficultyWeights = Session.STATS[
                                   Session.STATS.length - 1];
            CricketGame.fieldWeights =
                Session.STAT_BONUSES[Session.STAT_BONUSES.length - 1];
            Session.selectedIndex = 1;
            Session.refreshPortrait();
            // Level -1 is what the tutorial passes to setLevel.
            GameApp.game.setLevel(-1);
            GameApp.setState(2);
        }
        
        if (scene == hiscoreSelectMenu)
        {
            // These files may have been released by onResume, and every hiscore view draws from
            // them.
            cupsFile.reloadAll();
            Session.portraitAnim.reloadAll();
            LocationSelectScreen.mapSet.reloadAll();
            
            for (int childIndex = 0; childIndex < 3; childIndex++)
            {
                if (item == cupHiscoreItems[childIndex])
                {
                    // A cup is open when its index is at most cupBest[2]; with the default 0 only
                    // the Trials are open. The locked message names the cup before it.
                    if (childIndex <= cupBest[2])
                    {
                        showCupHiscores(childIndex);
                        requestScreen(hiscoreScreen);
                    }
                    else
                    {
                        showMenu(
                                                       cupNames[childIndex]
                                                       + " IS LOCKED.\n\n"
                                                       + "YOU MUST COMPLETE "
                                                       + cupNames[childIndex - 1] + " TO UNLOCK IT.",
                                                       3, -1, false);
                    }
                }
            }
            
            // Survival and quick match tables are never locked.
            if (item == survivalHiscoreItem)
            {
                showSurvivalHiscores();
                requestScreen(hiscoreScreen);
            }
            
            if (item == quickMatchHiscoreItem)
            {
                showQuickMatchHiscores();
                requestScreen(hiscoreScreen);
            }
        }
        
        if (scene == gameSelectMenu)
        {
            // Quick match and survival go straight to their description. World tour and practice
            // only set the mode, since their items lead on to the cup and practice menus.
            if (item == quickMatchItem)
            {
                gameMode = GAME_QUICK_MATCH;
                showModeInfo();
            }
            
            // Opening cupSelectMenu is left to the button's own screen.
            if (item == worldTourItem)
            {
                gameMode = GAME_WORLD_TOUR;
            }
            
            if (item == practiceItem)
            {
                gameMode = GAME_PRACTICE;
            }
            
            if (item == survivalItem)
            {
                gameMode = GAME_SURVIVAL;
                showModeInfo();
            }
        }
        
        if (scene == MultiplayerMenu.menu)
        {
            MultiplayerMenu.select(item);
        }
        
        if (scene == cupSelectMenu)
        {
            for (int childIndex = 0; childIndex < 3; childIndex++)
            {
                if (item == cupItems[childIndex])
                {
                    // Starting a cup resets the round to 0 and marks pendingTutorial before
                    // showing the cup's description.
                    if (childIndex <= cupBest[2])
                    {
                        cupIndex = childIndex;
                        pendingTutorial = true;
                        LocationSelectScreen.locationIndex = 0;
                        showModeInfo();
                    }
                    else
                    {
                        showMenu(
                                                       cupNames[childIndex]
                                                       + " IS LOCKED.\n\n"
                                                       + "YOU MUST COMPLETE "
                                                       + cupNames[childIndex - 1] + " TO UNLOCK IT.",
                                                       3, -1, false);
                    }
                }
            }
        }
        
        if (scene == practiceSelectMenu)
        {
            if (item == battingButton)
            {
                practiceMode = PRACTICE_BATTING;
            }
            
            if (item == bowlingButton)
            {
                practiceMode = PRACTICE_BOWLING;
            }
            
            // The practice description follows for whichever item was chosen.
            showModeInfo();
        }
        
        if (scene == optionsMenu)
        {
            if (item == soundToggle)
            {
                // The toggle, its icon and the sound manager change together so they always agree.
                soundOn = !soundOn;
                soundToggleImage.frame = soundOn ? 0 : 1;
                SoundManager.setEnabled(soundOn);
                
                // Restarts track 0 after each toggle.
                SoundManager.queueTrack(0, 0, true);
            }
            
            if (item == replaysItem)
            {
                replays3D = !replays3D;
                replayToggle.frame = replays3D ? 0 : 1;
            }
        }
    }
    
    /** Update frame - handles scrolling */
    public final void tick()
        {
            // Runs once per frame: it advances the shared clock, scrolls the active screen and
            // clears the keys at the end.
            super.tick();
            ticks += GameApp2.deltaTime;

            // Subtracting keeps the overshoot, so a 1030 ms total becomes 30 and the blink stays
            // in phase.
            if (ticks > 1000)
            {
                ticks -= 1000;
            }

            if (Canvas2.activeScreen instanceof ScrollScreen)
            {
                ScrollScreen scroll = (ScrollScreen) Canvas2.activeScreen;
                // Computes speedFactor times 128 (8388608 is 128 << 16, shifted back by 16). The
                // first branch negates before and after the shift.
                int step = ((GameApp2.speedFactor ^ 0x800000) & 0x8000000) != 0
                           ? -(int) (-GameApp2.speedFactor * 8388608L >> 16)
                           : (int) (GameApp2.speedFactor * 8388608L >> 16);

                // Key bit 1 scrolls one way and bit 8 the other, by the same step.
                if ((GameScreenBase.keyState & 1) != 0)
                {
                    scroll.scrollBody.scroll(step);
                }
                else if ((GameScreenBase.keyState & 8) != 0)
                {
                    scroll.scrollBody.scroll(-step);
                }

                // The scroll bar mirrors the body's position with the sign reversed.
                scroll.scrollBar.setValue(-scroll.scrollBody.scrollPosition);
            }

            // Credits scroll by speedFactor times 32 (2097152 is 32 << 16) each frame. When scroll
            // returns false, the screen goes back.
            if (Canvas2.activeScreen == creditsScreen
                && !((TextBlock) Canvas2.activeScreen).scroll(
                    -(((GameApp2.speedFactor ^ 0x200000) & 0x8000000) != 0
                      ? -(int) (-GameApp2.speedFactor * 2097152L >> 16)
                      : (int) (GameApp2.speedFactor * 2097152L >> 16))))
            {
                goBack();
            }

            // Auto-scrolls only when the rows are taller than the screen minus 32 pixels.
            if (Canvas2.activeScreen == hiscoreScreen
                && hiscoreScreen.bounds.height < locationColumn.layoutBounds.height + 32)
            {
                int step = ((GameApp2.speedFactor ^ 0x100000) & 0x8000000) != 0
                           ? -(int) (-GameApp2.speedFactor * 1048576L >> 16)
                           : (int) (GameApp2.speedFactor * 1048576L >> 16);

                // Uses speedFactor times 16 (1048576 is 16 << 16), flipped while scrolling right.
                if (scrollRight)
                {
                    step = -step;
                }

                locationColumn.scroll(step);

                // The opponent column's result alone decides when to reverse. All three columns
                // get the same step so their rows stay level.
                if (!opponentColumn.scroll(step))
                {
                    scrollRight = !scrollRight;
                }

                marginColumn.scroll(step);
            }

            // Keys are cleared every frame, so each press is seen by only one tick.
            GameScreenBase.resetKeys();
        }
    
    /** Handle popup commands */
    public final void processState(int command)
    {
        // Handles the command numbers passed to showMenu across this class, after the base class
        // has had its turn.
        super.processState(command);
        
        switch (command)
        {
            case 2:
                // Quit: tells a linked player first, then exits.
                endGame();
                GameApp2.quit();
                return;
                
            case 3:
                return;
                
            case 4:
                // New game while one is running: locks input, ends any link and opens game select
                // with the enter animation (setState(0)).
                CricketGame2.inputLocked = true;
                pendingTutorial = false;
                Canvas2.pendingScreen = gameSelectMenu;
                endGame();
                activatePending();
                setState(0);
                return;
                
            case 5:
                // Resumes only a paused, unlocked match; otherwise it falls through to the break.
                if (CricketGame2.paused && !CricketGame2.inputLocked)
                {
                    GameApp.setState(2);
                    return;
                }
                break;
                
            case 6:
                matchScreen.applyPendingLocation();
                return;
                
            case 7:
                matchScreen.startMatch();
                return;
                
            case 8:
                {
                    // Host side: opens the link, marks matchState 1 and plays a quick match.
                    Storage.open();
                    matchState = 1;
                    gameMode = GAME_QUICK_MATCH;
                    requestScreen(matchScreen);
                    // The current time, truncated to int, seeds both players' generators; sending
                    // it as code 17 makes the other side use the same seed.
                    int seed = (int) System.currentTimeMillis();
                    CricketGame.random.seed(seed);
                    // Code 17 carries a value, so the seed goes out as byte and int.
                    sendValue(17, seed);
                    return;
                }
                
            case 9:
                Storage.open();
                // Joining side: matchState 2. It seeds its generator when code 17 arrives in
                // applyRemoteCommand.
                matchState = 2;
                gameMode = GAME_QUICK_MATCH;
                requestScreen(matchScreen);
                return;
                
            case 10:
                goBack();
                return;
                
            case 11:
                // Retry: survival restarts its run, and then play resumes at the current level.
                exitMatch(true);
                GameApp.game.setLevel(CricketGame2.level);
                GameApp.setState(2);
                return;
                
            case 12:
                // Declining a retry or rematch ends the link and opens game select over the main
                // menu.
                endGame();
                pendingTutorial = false;
                GameApp.showMainMenu();
                Canvas2.pendingScreen = gameSelectMenu;
                activatePending();
                return;
                
            case 13:
                // Continues the match-end flow after a personal-best popup.
                update();
                return;
                
            case 14:
                pickRandomTip();
                tipShown = true;
                return;
                
            case 15:
                GameApp.game.setLevel(LocationSelectScreen.currentLocationIndex());
                GameApp.setState(2);
                tipShown = false;
                return;
                
            case 16:
                tipIndex = (tipIndex + 1) % tips.length;
                showTip(tipIndex);
                return;
                
            case 17:
                // Sound on: the toggle icon follows and music starts before the main menu appears.
                soundOn = true;
                soundToggleImage.frame = soundOn ? 0 : 1;
                SoundManager.setEnabled(soundOn);
                SoundManager.queueTrack(0, 0, true);
                restoreMenu();
                return;
                
            case 18:
                soundOn = false;
                soundToggleImage.frame = soundOn ? 0 : 1;
                SoundManager.setEnabled(soundOn);
                restoreMenu();
                break;
                
            default:
                break;
        }
    }
    
    /** Start the enter (0) and leave (2, 3) animations of the current screen */
    public final void setState(int event)
    {
        // Event 0 slides the current screen in, and events 2 and 3 slide it out. Each case ends by
        // starting timer 1 when its animation is due to finish.
        super.setState(event);
        
        switch (event)
        {
            case 0:
                if (Canvas2.activeScreen instanceof MenuScreen)
                {
                    MenuScreen menu = (MenuScreen) Canvas2.activeScreen;
                    // Layout first, so each item's bounds are final before its slide starts.
                    menu.layout();
                    int i;
                    
                    for (i = 0; i < menu.items.size(); i++)
                    {
                        Button item = (Button) menu.items.elementAt(i);
                        
                        if (menu == mainMenu)
                        {
                            // Items start 75 ms apart and each slide lasts 250 ms. The main menu
                            // uses slide type 17 and other menus 16.
                            Canvas2.addSlide(item, 17, i * 75, 250);
                        }
                        else
                        {
                            Canvas2.addSlide(item, 16, i * 75, 250);
                        }
                    }
                    
                    // Timer 1 fires as the last slide ends: (n - 1) * 75 + 250. For example, 6
                    // items give 625 ms. An empty menu gives 175 ms.
                    Canvas2.addTimer(1, (i - 1) * 75 + 250);
                    
                    if (menu == mainMenu && overlayWidget != null)
                    {
                        // The overlay sits near the left edge and is centred vertically in the
                        // menu area.
                        overlayWidget.bounds.x = GameScreenBase.toScreenX(8);
                        overlayWidget.bounds.y = menuTop + (menuHeight - menuOverlayImage.regions[0].height) / 2;
                        Canvas2.addSlide(overlayWidget, 16, 0, 500);
                    }
                    
                    return;
                }
                
                if (Canvas2.activeScreen == hiscoreScreen)
                {
                    // Screens without their own animation fire timer 1 at once.
                    Canvas2.addTimer(1, 0);
                    return;
                }
                
                if (Canvas2.activeScreen == matchScreen)
                {
                    // The location screen has its own animation, allowed 750 ms.
                    matchScreen.animateIn();
                    Canvas2.addTimer(1, 750);
                    return;
                }
                
                Canvas2.addTimer(1, 0);
                return;
                
            case 1:
                return;
                
            case 2:
                if (Canvas2.activeScreen instanceof MenuScreen)
                {
                    MenuScreen menu = (MenuScreen) Canvas2.activeScreen;
                    menu.layout();
                    // The larger of the distances from the selection to either end of the list.
                    // For example, 6 items with item 2 selected give max(2, 4) = 4.
                    int furthest = menu.selected > menu.items.size() - menu.selected
                                   ? menu.selected : menu.items.size() - menu.selected;
                    
                    for (int i = 0; i < menu.items.size(); i++)
                    {
                        Button item = (Button) menu.items.elementAt(i);
                        
                        if (menu.selected != i)
                        {
                            // Delay (furthest - distance) * 75: the farthest items leave first and
                            // the selected one stays. With 6 items and item 2 selected, item 5
                            // leaves at 75 ms and items 1 and 3 at 225 ms.
                            Canvas2.addSlide(item, 33,
                                    (furthest - (menu.selected - i < 0
                                                 ? -(menu.selected - i)
                                                 : menu.selected - i)) * 75, 250);
                        }
                    }
                    
                    // Example: furthest 4 gives 4 * 75 + 250 = 550 ms.
                    Canvas2.addTimer(1, furthest * 75 + 250);
                    return;
                }
                
                if (Canvas2.activeScreen == matchScreen)
                {
                    matchScreen.animateOut();
                    Canvas2.addTimer(1, 750);
                    return;
                }
                
                Canvas2.addTimer(1, 0);
                return;
                
            case 3:
                if (Canvas2.activeScreen instanceof MenuScreen)
                {
                    MenuScreen menu = (MenuScreen) Canvas2.activeScreen;
                    menu.layout();
                    int i;
                    
                    for (i = 0; i < menu.items.size(); i++)
                    {
                        // Slides out with no selection: the last item goes first, and item i waits
                        // (n - i - 1) * 75 ms.
                        Canvas2.addSlide((Button) menu.items.elementAt(i), 32,
                                (menu.items.size() - i - 1) * 75, 250);
                    }
                    
                    // Same total as the slide-in: 625 ms for 6 items.
                    Canvas2.addTimer(1, (i - 1) * 75 + 250);
                    return;
                }
                
                if (Canvas2.activeScreen == hiscoreScreen)
                {
                    Canvas2.addTimer(1, 0);
                    return;
                }
                
                if (Canvas2.activeScreen == matchScreen)
                {
                    matchScreen.animateOut();
                    Canvas2.addTimer(1, 750);
                    return;
                }
                
                Canvas2.addTimer(1, 0);
                break;
                
            default:
                break;
        }
    }
    
    /** Title screen timer; clears keys as the prompt blinks */
    public final void updateTitle()
    {
        if (backdrop != null)
        {
            // Clears the keys as the clock crosses 500 ms and again when it wraps at 1000.
            if (ticks < 500 && ticks + GameApp2.deltaTime > 500)
            {
                GameScreenBase.resetKeys();
            }
            
            ticks += GameApp2.deltaTime;
            
            if (ticks > 1000)
            {
                ticks -= 1000;
                GameScreenBase.resetKeys();
                return;
            }
        }
        else
        {
            // With no backdrop there is no title to show, so it opens the main menu straight away.
            GameApp.showMainMenu();
        }
    }
    
    /** Paint the menu screens */
    public final void draw(Graphics g)
    {
        // Nothing is drawn while the menu art is released or a screen change is running.
        if (resourcesLoaded && !GameApp.transitioning)
        {
            if (GameApp.state == 1 && barImage != null)
            {
                if (backdrop != null)
                {
                    // The backdrop is drawn at the top-left corner; without one, the screen is
                    // filled with backgroundColor.
                    g.drawImage(backdrop, 0, 0, 20);
                }
                else
                {
                    g.setColor(super.backgroundColor);
                    g.fillRect(0, 0, GameScreenBase.screenWidth, GameScreenBase.screenHeight);
                }

                if ((Canvas2.activeScreen != null && Canvas2.activeScreen instanceof MenuScreen)
                        || Canvas2.activeScreen == aboutScreen || Canvas2.activeScreen == controlsScreen
                        || Canvas2.activeScreen == creditsScreen)
                {
                    // Menus, About, Controls and Credits share the title image; only menus get
                    // item bars.
                    menuTitleImage.draw(g, 0, 0, 2);

                    if (Canvas2.activeScreen instanceof MenuScreen)
                    {
                        paintMenuItems(g, (MenuScreen) Canvas2.activeScreen);
                    }
                }

                if (Canvas2.activeScreen == cupWinScreen)
                {
                    // Confetti is painted before super.draw, so it lies behind the screen's own
                    // content.
                    this.paintConfetti(g);
                }

                super.draw(g);

                // The overlay is drawn after the screen so it sits on top of the main menu.
                if (overlayWidget != null && Canvas2.activeScreen == mainMenu)
                {
                    overlayWidget.paint(g);
                }

                if (Canvas2.transitionState == 1)
                {
                    if (Canvas2.activeScreen == cupSelectMenu)
                    {
                        MenuScreen menu = (MenuScreen) Canvas2.activeScreen;
                        Vector items = menu.items;

                        for (int i = 0; i < items.size(); i++)
                        {
                            // Item i is cup i - 1, so a lock is drawn over each cup above
                            // cupBest[2], centred on its row.
                            if (i - 1 > cupBest[2])
                            {
                                MapWidget item = (Button) items.elementAt(i);
                                lockImage.draw(g, 0, (GameScreenBase.screenWidth - lockImage.regions[0].width) >> 1,
                                        item.bounds.y + ((item.bounds.height - lockImage.regions[0].height) >> 1));
                            }
                        }
                    }

                    // A lock covers the location panel while the selected location is above the
                    // highest unlocked one.
                    if (Canvas2.activeScreen == matchScreen && LocationSelectScreen.currentLocationIndex() > cupBest[1])
                    {
                        MapWidget item = matchScreen.panels[2];
                        lockImage.draw(g, 0, (GameScreenBase.screenWidth - lockImage.regions[0].width) >> 1,
                                item.bounds.y + ((item.bounds.height - lockImage.regions[0].height) >> 1));
                    }
                }

                this.paintButtons(g);
            }
            else if (GameApp.state == 0)
            {
                super.draw(g);

                // The prompt shows during the upper half of each second, which makes it blink.
                if (ticks > 500)
                {
                    int width = Canvas2.bodyFont.measure("PRESS ANY KEY").width;
                    Canvas2.bodyFont.drawText(g,
                            "PRESS ANY KEY", (GameScreenBase.screenWidth - width) / 2, GameScreenBase.toScreenY(200),
                            GameScreenBase.viewport);
                }
            }

            // Shows a link indicator: frame 1 when connected, blinking between 0 and 1 on the wait
            // screen.
            if (Storage.isConnected())
            {
                if (Canvas2.activeScreen == MultiplayerMenu.waitScreen)
                {
                    // Returning here skips the steady frame drawn below.
                    buttonBgImage.draw(g, ticks > 500 ? 1 : 0, 0, 0);
                    return;
                }
                
                buttonBgImage.draw(g, 1, 0, 0);
            }
        }
    }
    
    /** Paint the bars behind the menu items */
    public static void paintMenuItems(Graphics g,
                                     MenuScreen menu)
    {
        Vector items = menu.items;
        
        for (int i = 0; i < items.size(); i++)
        {
            Button k = (Button) items.elementAt(i);
            MapWidget ao = k;
            
            // Only items whose enabled flag is false get a bar here.
            if (!k.enabled)
            {
                // The offset moves by speedFactor * 10 for each such item drawn, so the bar drifts
                // sideways.
                scrollOffset += GameApp2.speedFactor * 10;
                
                while (scrollOffset < 0)
                {
                    // Wraps into 0 to screenWidth << 16 using a period of one more than that span.
                    scrollOffset += (GameScreenBase.screenWidth << 16) - 0 + 1;
                }
                
                while (scrollOffset > (GameScreenBase.screenWidth << 16))
                {
                    scrollOffset -= (GameScreenBase.screenWidth << 16) - 0
                                    + 1;
                }
                
                if (i == menu.selected)
                {
                    // The selected item's bar is drawn twice, one screen width apart, so the part
                    // scrolled off one side reappears on the other.
                    barImage.draw(g, 1,
                        scrollOffset < 0 ? -(-scrollOffset >> 16) : scrollOffset >> 16,
                        ao.bounds.y - (barImage.regions[0].height - ao.bounds.height) / 2);
                    // Rounds toward zero by shifting the magnitude and restoring the sign, then
                    // shifts one screen to the left.
                    barImage.draw(g, 1,
                        (scrollOffset < 0 ? -(-scrollOffset >> 16) : scrollOffset >> 16) - GameScreenBase.screenWidth,
                        ao.bounds.y - (barImage.regions[0].height - ao.bounds.height) / 2);
                }
                else if (Canvas2.activeScreen == cupSelectMenu
                        && i - 1 > cupBest[2])
                {
                    // Locked cups get frame 2: item i is cup i - 1 in cupSelectMenu and cup i - 3
                    // in hiscoreSelectMenu.
                    barImage.draw(g, 2, 0, ao.bounds.y - (barImage.regions[0].height - ao.bounds.height) / 2);
                }
                else if (Canvas2.activeScreen == hiscoreSelectMenu
                        && i - 3 > cupBest[2])
                {
                    barImage.draw(g, 2, 0, ao.bounds.y - (barImage.regions[0].height - ao.bounds.height) / 2);
                }
                else
                {
                    barImage.draw(g, 0, 0, ao.bounds.y - (barImage.regions[0].height - ao.bounds.height) / 2);
                }
            }
        }
    }
    
    /** Paint soft keys and joystick hint based on current screen */
    private void paintButtons(Graphics g)
    {
        int joyFrame = -1;
        // Soft-key labels sit at the top of strip frame 1, measured up from the bottom edge.
        int labelY = GameScreenBase.screenHeight - Canvas2.barImage.regions[1].height;
        
        if (Canvas2.activeScreen != null && Canvas2.activeScreen instanceof MenuScreen)
        {
            MenuScreen menu = (MenuScreen) Canvas2.activeScreen;
            
            // Options rows choose the stick hint: frame 0 for volume and frame 1 for the toggles.
            // All other menus use frame 2.
            if (menu == optionsMenu)
            {
                if (menu.getSelected() == volumeItem)
                {
                    joyFrame = 0;
                }
                
                if (menu.getSelected() == soundToggle
                    || menu.getSelected() == replaysItem)
                {
                    joyFrame = 1;
                }
            }
            else
            {
                joyFrame = 2;
            }
        }
        
        // Scrolling screens and the paused world screen show stick frame 3.
        if (Canvas2.activeScreen != null
            && Canvas2.activeScreen instanceof ScrollScreen
            || (Canvas2.activeScreen == worldScreen && Session.paused))
        {
            joyFrame = 3;
        }
        
        // Popups: tips offer OK and MORE, one-action popups OK, and two-action popups YES and NO.
        if (Canvas2.activeScreen == Canvas2.menuScreen)
        {
            barImage.draw(g, 3, 0, buttonY);
            if (tipShown)
            {
                Canvas2.drawTitleBar(g, 0, "OK", labelY, 0);
                Canvas2.drawTitleBar(g, 1, "MORE", labelY, 3);
            }
            else if (Canvas2.rightAction == -1)
            {
                Canvas2.drawTitleBar(g, 0, "OK", labelY, 0);
            }
            else
            {
                Canvas2.drawTitleBar(g, 0, "YES", labelY, 0);
                Canvas2.drawTitleBar(g, 1, "NO", labelY, 1);
            }
        }
        else if (Canvas2.activeScreen == matchScreen
                 && gameMode == GAME_WORLD_TOUR)
        {
            barImage.draw(g, 3, 0, buttonY);
        }
        else if (Canvas2.activeScreen == unlockScreen
                 || Canvas2.activeScreen == cupWinScreen)
        {
            barImage.draw(g, 3, 0, buttonY);
            Canvas2.drawTitleBar(g, 0, "OK", labelY, 0);
        }
        else if (Canvas2.activeScreen == helpScreen
                 || Canvas2.activeScreen == worldScreen)
        {
            barImage.draw(g, 3, 0, buttonY);
            Canvas2.drawTitleBar(g, 0, "DONE", labelY, 0);
            Canvas2.drawTitleBar(g, 1, "MORE", labelY, 3);
        }
        else if (Canvas2.activeScreen == modeInfoScreen)
        {
            barImage.draw(g, 3, 0, buttonY);
            Canvas2.drawTitleBar(g, 0, "OK", labelY, 0);
            Canvas2.drawTitleBar(g, 1, "BACK", labelY, 2);
        }
        else
        {
            // The fallback follows inputMask: bit 1 or 2 draws the strip, bit 1 adds BACK and bit
            // 2 adds SELECT.
            if ((inputMask & 3) != 0)
            {
                barImage.draw(g, 3, 0, buttonY);
            }
            
            if ((inputMask & 1) != 0)
            {
                Canvas2.drawTitleBar(g, 1, "BACK", labelY, 2);
            }
            
            // SELECT is left out on the volume and toggle rows, where the stick hint takes its
            // place. After completion it reads OK.
            if ((inputMask & 2) != 0
                && (joyFrame == -1 || joyFrame == 2))
            {
                if (Canvas2.gameCompleted)
                {
                    Canvas2.drawTitleBar(g, 0, "OK", labelY, 0);
                }
                else
                {
                    Canvas2.drawTitleBar(g, 0, "SELECT", labelY, 0);
                }
            }
        }
        
        // No hint is drawn without a chosen frame or stick art.
        if (joyFrame == -1 || stickImage == null)
        {
            return;
        }
        
        // The stick frame is centred across the screen and within the bar height at buttonY.
        stickImage.draw(g, joyFrame,
                              (GameScreenBase.screenWidth - stickImage.regions[joyFrame].width) / 2,
                              buttonY + (barImage.regions[0].height - stickImage.regions[joyFrame].height) / 2);
    }
    
    // ============================================================
    // CONFETTI EFFECT METHODS
    // ============================================================
    
    /** Reset a single confetti piece above the screen */
    private void resetConfettiPiece(int index)
    {
        // Starts anywhere across the width, in 16.16.
        confettiPos[index][0] = CricketGame.randomBetween(0, GameScreenBase.screenWidth << 16);
        // Starts above the top, between 16 pixels and one screen height up (1 << 20 is 16 pixels).
        confettiPos[index][1] = -CricketGame.randomBetween(1 << 20, GameScreenBase.screenHeight << 16);
        // Horizontal drift up to 16 units either way, and a downward speed of 24 to 40, scaled by
        // speedFactor when moved.
        confettiVel[index][0] = CricketGame.randomBetween(-1 << 20, 1 << 20);
        confettiVel[index][1] = CricketGame.randomBetween(24 << 16, 40 << 16);
    }
    
    /** Reset all confetti */
    private void resetAllConfetti()
    {
        // Refreshes all 30 pieces and restarts the frame timer.
        for (int i = 0; i < 30; i++)
        {
            resetConfettiPiece(i);
        }
        confettiTimer = 0;
    }
    
    /** Move and paint the confetti */
    private void paintConfetti(Graphics g)
    {
        // The timer wraps at 500 ms, so the pieces flip frames every 250 ms.
        confettiTimer += GameApp2.deltaTime;
        if (confettiTimer > 500) confettiTimer = 0;
        
        for (int i = 0; i < 30; i++)
        {
            // Update position using velocity (16.16 fixed point)
            confettiPos[i][0] = confettiPos[i][0] + (((confettiVel[i][0] ^ GameApp2.speedFactor) & 0x8000000) != 0
                    ? -(int) ((long) -confettiVel[i][0] * GameApp2.speedFactor >> 16)
                    : (int) ((long) confettiVel[i][0] * GameApp2.speedFactor >> 16));
            // Each step adds velocity times speedFactor, shifted back by 16; the product is taken
            // in long so it cannot overflow.
            confettiPos[i][1] = confettiPos[i][1] + (((confettiVel[i][1] ^ GameApp2.speedFactor) & 0x8000000) != 0
                    ? -(int) ((long) -confettiVel[i][1] * GameApp2.speedFactor >> 16)
                    : (int) ((long) confettiVel[i][1] * GameApp2.speedFactor >> 16));
            
            // Reset if off screen
            if (confettiPos[i][0] < -524288 || 
                confettiPos[i][0] > (GameScreenBase.screenWidth + 8) << 16 ||
                confettiPos[i][1] > (GameScreenBase.screenHeight + 8) << 16)
            {
                // Pieces more than 8 pixels past a side or below the bottom start again above the
                // screen; pieces still above the top are left to fall in.
                resetConfettiPiece(i);
            }
            
            // Converts to whole pixels, rounding toward zero for negative positions.
            confettiImages[i & 3].draw(g, confettiTimer > 250 ? 1 : 0,
                    confettiPos[i][0] < 0 ? -(-confettiPos[i][0] >> 16) : confettiPos[i][0] >> 16,
                    confettiPos[i][1] < 0 ? -(-confettiPos[i][1] >> 16) : confettiPos[i][1] >> 16);
        }
    }
    
    // ============================================================
    // PLAYER PREFERENCES SAVE/LOAD
    // ============================================================
    
    /** Save game settings to DataOutputStream */
    public static void saveSettings(DataOutputStream out)
    {
        try
        {
            // Order written: three cupBest ints, tutorialSeen, replays3D, volume, vibrationOn.
            // loadSettings must read in exactly this order.
            for (int i = 0; i < cupBest.length; i++)
            {
                out.writeInt(cupBest[i]);
            }
            // soundOn is not stored; it is asked for on every start.
            out.writeBoolean(tutorialSeen);
            out.writeBoolean(replays3D);
            out.writeInt(SoundManager.volume);
            out.writeBoolean(vibrationOn);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    /** Load game settings from DataInputStream */
    public static void loadSettings(DataInputStream in)
        throws IOException
    {
        try
        {
            // Reads in the same order saveSettings wrote. An exception partway leaves the earlier
            // fields updated and the rest unchanged.
            for (int i = 0; i < cupBest.length; i++)
            {
                cupBest[i] = in.readInt();
            }
            tutorialSeen = in.readBoolean();
            replays3D = in.readBoolean();
            int volume = in.readInt();
            vibrationOn = in.readBoolean();
            
            // The toggle icon may not exist yet if settings load before load(); it follows the
            // current soundOn.
            if (soundToggleImage != null)
            {
                soundToggleImage.frame = soundOn ? 0 : 1;
            }
            
            // The stored volume is applied to channel 0 as read.
            SoundManager.setDefaultVolume(0, volume);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
