/*
 * Runs the in-match screen of a darts game: it loads player and checkout tables from binary CSV
 * resources, builds the pause, restart, quit and cheat popup menus, and steps a numbered state
 * machine each frame. startGame picks a bull-off object (player0) and a game-rule object (player1)
 * from MainMenuScreen.gameIndex. setState(3) then runs the bull-off, state 4 hands updates to
 * player1, and state 5 shows the result until a continue key returns to the main menu. update
 * advances time and the active object, while paint draws the matching view (match header and bars,
 * commentary boxes, tournament bracket or sliding prompt) and draws any open popup last. Most
 * layout, banner, bracket and score data lives in static fields shared by these methods, and
 * saveState and loadState write and read the same sequence of values.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.DisplayUtil;
import com.dorbeno.j2me.lib.gfx.GraphicsUtil;
import com.dorbeno.j2me.lib.gfx.Rect;
import com.dorbeno.j2me.lib.gfx.ResourceSet;
import com.dorbeno.j2me.lib.gfx.Sprite;
import com.dorbeno.j2me.lib.ui.Font;
import com.dorbeno.j2me.lib.ui.widget.TextLabel;
import com.dorbeno.j2me.lib.ui.screen.BaseScreen;
import com.dorbeno.j2me.lib.ui.screen.GameFonts;
import com.dorbeno.j2me.lib.ui.screen.MenuStack;
import com.dorbeno.j2me.lib.ui.screen.MessageBox;
import com.dorbeno.j2me.lib.ui.menu.ItemListener;
import com.dorbeno.j2me.lib.ui.menu.MenuItem;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedMath;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen that drives the actual game.
 */
public class GameScreen extends BaseScreen implements ItemListener {

    // Shared animation/UI state.
    public int state = -1;
    /**
     * Time accumulated from Application.lagAmount since the last setState; paint compares it with
     * continueDelay to decide when the continue prompt appears.
     */
    private int elapsed = 0;
    /**
     * Threshold that elapsed must pass before the continue prompt is drawn. Every branch of
     * setState stores -1, and elapsed is reset to 0 there, so after setState the prompt shows from
     * the first frame because 0 > -1.
     */
    private int continueDelay = 0;

    // Separate phase number for sub-states.
    public static int phase = 0;
    /**
     * Screen clock advanced by lagAmount in update. Text banners, the event schedule and the
     * prompt animation all read it, and setState(3) and the end of the bull-off reset it to 0.
     */
    private static int time = 0;

    // Menu stuff.
    public boolean paused = false;
    private boolean awaitingInput = false;
    /**
     * Which popup is shown while paused. update and paint check them in the order cheat, restart,
     * quit, and fall back to the main pause menu when none is set.
     */
    private boolean restartMenuOpen = false;
    private boolean cheatMenuOpen = false;
    private boolean quitMenuOpen = false;

    // Layout rectangles.
    private static Rect screenClip;
    /**
     * These rectangles are rewritten by updateLayout on every unpaused paintMatch, so values set
     * elsewhere last only until the next frame.
     */
    private static Rect boardRect = new Rect( 0, 0, 0, 0 );           // header strip.
    public static Rect scoreRect = new Rect( 0, 0, 0, 0 );            // area painted by the current game.
    private static Rect markerRect = new Rect( 0, 0, 0, 0 );          // area right of the game area.
    public static Rect highlightRect = new Rect( 0, 0, 0, 0 );        // bottom bar in use.
    private static Rect rightRect = new Rect( 0, 0, 0, 0 );           // bottom bar for two players.
    private static Rect labelRect = new Rect( 0, 0, 0, 0 );           // bottom bar for three players.
    private static Rect hiddenRect = new Rect( 0, 0, 0, 0 );          // bottom bar for four players.

    // Layout.
    private static int headerWidth;
    /**
     * headerWidth above holds the header sprite's frame-0 height and screenWidth the display
     * width; updateLayout scales them by zoom and zoomCurrent.
     */
    private static int screenWidth;
    /**
     * Top of the scoreboard area: two scoreboard-fill rows, the scoreboard header and one
     * body-font line up from the display bottom.
     */
    private static int barY;
    /**
     * Bottom edge of the score bars, one body-font line above the display bottom.
     */
    private static int footerY;
    /**
     * Fixed-point scales, where 0x10000 is 1.0, as the << 16 and >> 16 conversions in updateLayout
     * show. zoom scales the header, zoomCurrent the game-area width and fixedScale the bottom-bar
     * height.
     */
    private static int zoom;
    private static int zoomCurrent;
    private static int fixedScale;
    /**
     * updateLayout moves zoomCurrent toward zoomTarget and snaps it to the target once it passes
     * it.
     */
    private static int zoomTarget;
    private static int zoomSpeed;

    // - Main menu
    private static MenuStack mainMenu = new MenuStack();
    /**
     * Each menu's false-built item is added first and serves as its title label; the remaining
     * items are matched by identity in onItemSelected.
     */
    private static MenuItem gameMenuItem = new MenuItem( false );
    private static MenuItem cheatItem = new MenuItem( true );
    private static MenuItem continueItem = new MenuItem( true );
    private static MenuItem restartItem = new MenuItem( true );
    private static MenuItem mainMenuItem = new MenuItem( true );
    // - Restart menu
    private static MenuStack restartMenu = new MenuStack();
    private static MenuItem restartQuestion = new MenuItem( false );
    private static MenuItem noItem = new MenuItem( true );
    private static MenuItem yesItem = new MenuItem( true );
    // - Quit menu
    private static MenuStack quitMenu = new MenuStack();
    private static MenuItem quitQuestion = new MenuItem( false );
    private static MenuItem quitNoItem = new MenuItem( true );
    private static MenuItem quitYesItem = new MenuItem( true );
    // - Cheat menu
    private static MenuStack cheatMenu = new MenuStack();
    private static MenuItem cheatsTitle = new MenuItem( false );
    private static MenuItem toggleFpsItem = new MenuItem( true );
    private static MenuItem winLegItem = new MenuItem( true );
    private static MenuItem winSetItem = new MenuItem( true );
    private static MenuItem winMatchItem = new MenuItem( true );
    private static MenuItem unlockAllItem = new MenuItem( true );

    // Text display data.
    private static String pendingText;
    /**
     * Lines of the current banner when it is shown one line at a time. showText fills them from
     * index 0, so a mode-1 text can have at most 8 lines.
     */
    private static String[] textLines = new String[ 8 ];
    /**
     * Number of valid entries in textLines; it is 0 in marquee mode.
     */
    private static int lineCount;
    /**
     * Incremented on every showText and clearText, so a caller can keep the value showText
     * returned and use isTextNewer to learn that its text was replaced or cleared.
     */
    private static int textVersion;
    /**
     * textStart and textEnd bound the banner in units of time. paintMatch turns their span into a
     * 0..1 progress and clears the text once time passes textEnd.
     */
    private static int textStart;
    private static int textEnd;
    private static int textMode;                                      // 0 = scrolling marquee, 1 = one line at a time

    // Player data.
    public static String forenames[] = null;
    /**
     * Player tables filled column by column from /players_en.bin. Index i in every array is the
     * same player, and playerOrder entries index into them.
     */
    public static String surnames[] = null;
    public static String displayNames[] = null;
    public static String shortNames[] = null;
    private static String nicknames[] = null;
    private static String descriptions[] = null;                      // player descriptions with R1..R5 placeholders.
    /**
     * Copy of descriptions with the R1..R5 markers replaced by initMenus.
     */
    public static String descriptionsFormatted[] = null;

    /**
     * Per-player Skill column from the same player table.
     */
    public static byte[] skills = null;
    /**
     * Checkout table columns from /checkouts.bin, all of the same row count. scores holds Score,
     * dartThrows[0..2] hold DartOne to DartThree, and numDarts holds NumDarts.
     */
    public static byte[] scores = null;
    public static byte[][] dartThrows = new byte[ 3 ][];
    public static byte[] numDarts = null;

    // Which players are in this match, and their current scores.
    public static int[] playerOrder = new int[ 4 ];
    public static int[] playerColors = { 16711891, 4737741, 4244844, 4243653, 9351359 };
    /**
     * Legs and sets per seat index 0..3. startGame zeroes both arrays, and setState(5) adds one to
     * the winning seat's setScores.
     */
    private static int[] legScores = new int[ 4 ];
    public static int[] setScores = new int[ 4 ];
    /**
     * In paint state 7, a value of 0 means the player went through to the next round and any other
     * value selects the knocked-out message. In state 5 it also gates the menu sound.
     */
    private int roundFlag;
    /**
     * Bull-off object that decides who throws first; update and paint use it while state is 3.
     */
    public BaseDarts player0;
    /**
     * Game-rule object created by startGame for the chosen game. It runs states 4 and 5 and always
     * supplies the overlay in paintMatch.
     */
    private BaseDarts player1;
    /**
     * Set by startGame when gameIndex matched a known game. setState(3) is called only when it is
     * true, and state 5 checks it before showing results or leaving.
     */
    private boolean playersCreated;
    /**
     * Mode passed to both game objects' startMatch. A restart reuses it, and saveState writes
     * nothing for values above 2.
     */
    public static int gameMode;
    /**
     * Compared with roundNumber in paint state 7, where legsToWin[0] - roundNumber picks the round
     * message. With 3 and roundNumber 1 the difference is 2, which selects the semi-final text.
     */
    public static final int[] legsToWin = { 3, 3, 3, 3 };
    /**
     * Tournament strings filled by initMenus. paint uses index 0 for the titles and index 1 for
     * the unlock message.
     */
    private static String[] tournamentTitles = { null, null, null, null };
    private static String[] tournamentShortTitles = { null, null, null, null };
    private static String[] tournamentSuffixes = { null, null, null, null };
    private static String[] welcomeTexts = { null, null, null, null };

    /**
     * Fixed-point bounds parsed once at class load. The low and high tables pair by index, so
     * index 2 gives 0.5 and 0.9.
     */
    public static final int[] skillLevelsLow = {
        FixedMath.parseFixed( "0.1" ),
        FixedMath.parseFixed( "0.3" ),
        FixedMath.parseFixed( "0.5" ),
        FixedMath.parseFixed( "0.8" ),
    };
    public static final int[] skillLevelsHigh = {
        FixedMath.parseFixed( "0.4" ),
        FixedMath.parseFixed( "0.6" ),
        FixedMath.parseFixed( "0.9" ),
        FixedMath.parseFixed( "1.0" ),
    };

    /**
     * Tournament round reached. paintBracket reads it to choose which column to slide to, and
     * paint state 7 reads it to pick messages; paint state 8 resets it to 0.
     */
    public static int roundNumber;
    /**
     * Zero-based set counter, shown as SET : n+1 in state 2.
     */
    private static int setNumber;
    /**
     * Legs played in this match. A value of 0 makes state 3 run the bull-off, and its low bit
     * flips the starting seat in setState(4).
     */
    private static int turnCount;
    private static int throwCount;

    // Resources for this screen.
    private static ResourceSet gameResources;
    /**
     * Created in the constructor and loaded or unloaded as whole sets by onPause, releaseResources
     * and loadResources.
     */
    private static ResourceSet boardResources;
    private static ResourceSet dartResources;
    public static Sprite dbBacking;

    public static int[] boardColors = { 873357, 5542460, 13979692, 9672591, 9672591 };
    public static Sprite dartboardImage;
    private static Sprite headerBackground;
    public static Sprite dartImage;
    public static Sprite dartInBoardImage;
    public static Sprite scoreboardLeftFill;
    public static Sprite scoreboardPartition;
    public static Sprite scoreboardRightFill;
    public static Sprite scoreboardHeader;

    /**
     * Background for the bracket and result views. It is loaded on the first paint of states 7, 8
     * or 9 and drawn from the following frame on.
     */
    private Image menuBackground;

    // Message box GUI element.
    private static MessageBox messageBox;

    // Random timing of the next 'event'.
    private static final int minJitter = FixedMath.parseFixed( "0.01" );
    private static final int maxJitter = FixedMath.parseFixed( "0.1" );
    private static final int minDelay = FixedMath.parseFixed( "0.25" );
    private static final int maxDelay = FixedMath.parseFixed( "6.0" );
    /**
     * Event schedule: once time reaches nextEventTime + nextEventDelay, update picks a new
     * nextEventTime minDelay to maxDelay ahead and a new nextEventDelay between minJitter and
     * maxJitter.
     */
    private static int nextEventTime;
    private static int nextEventDelay;

    // Commentary templates.
    private static final String[] commentaryOpening = { null, null, null };
    /**
     * Commentary lines filled in initMenus. paint state 2 picks a set by comparing legScores[0]
     * with legScores[1], prefixing a nickname to the behind and ahead lines.
     */
    private static final String[] commentaryBehind = { null, null, null };
    private static final String[] commentaryAhead = { null, null, null };
    private static final String[] commentaryTied = { null, null, null };

    private static int idleCount = 0;
    /**
     * Shared generator behind randomRange.
     */
    private static Random random = new Random();

    // Tournament bracket layout.
    private static int boardHeight = DisplayUtil.height - DisplayUtil.height / 8;
    /**
     * The bracket is laid out at twice the screen width, so later rounds start off screen and
     * paintBracket slides toward them.
     */
    private static int boardWidth = DisplayUtil.width << 1;
    private static int rowCount = 8;
    private static int columnCount = 4;
    private static int cellWidth = DisplayUtil.scaleX( 100 );
    private static int cellHeight;
    /**
     * Worked sizes for a 320-pixel-high display: boardHeight 280, cellHeight 280/10 = 28,
     * lineOffset 14, and rowGap (280 - 8*28)/7 = 8. lineOffset places connector lines at mid-cell
     * height.
     */
    private static int lineOffset = ( cellHeight = boardHeight / ( rowCount + 2 ) ) / 2;
    /**
     * Computed once at class load from the initial cellWidth; the constructor later replaces
     * cellWidth without recomputing this gap.
     */
    private static int columnGap = ( boardWidth - cellWidth * columnCount ) / columnCount;
    private static int rowGap = ( boardHeight - cellHeight * rowCount ) / ( rowCount - 1 );
    /**
     * Vertical margin that centres the bracket: (320 - 280)/2 = 20 in the example above.
     */
    private static int topMargin = ( DisplayUtil.height - boardHeight ) / 2;
    /**
     * Half the column gap; each connector stub runs this far out from a cell.
     */
    private static int connectorLength = columnGap / 2;
    /**
     * Pixels the bracket has slid left. paintBracket raises it by one per frame, up to one column
     * width per round.
     */
    private static int scrollOffset = 0;
    private static int lastScroll = 0;
    /**
     * Evaluated at class load, while playerOrder is still all zeros, so it starts as 0.
     */
    private static int selectedPlayer = GameScreen.playerOrder[ 0 ];
    private static int selectedTarget = 0;
    /**
     * Highlight animation positions: scrollTargetX/Y is where the player's cell was, targetX/Y is
     * the new cell, and scrollX/scrollY hold the animated position.
     */
    private static int scrollTargetX = 8;
    private static int scrollTargetY = topMargin;
    private static int scrollX = scrollTargetX;
    private static int scrollY = scrollTargetY;
    private static int targetX = scrollTargetX;
    private static int targetY = scrollTargetY;
    /**
     * Player indices per bracket slot for rounds 1 to 3. A negative entry in rounds 2 and 3 is
     * drawn as a question mark.
     */
    private static int[] round1Slots = new int[ 8 ];
    private static int[] round2Slots = new int[ 4 ];
    private static int[] round3Slots = new int[ 2 ];
    /**
     * Highlight animation step: -1 not started, 0 first half of the horizontal move, 1 vertical
     * move, 2 rest of the horizontal move, 3 finished.
     */
    private static int scrollPhase = -1;

    /**
     * Stores the same value in zoomTarget and zoomCurrent, so updateLayout sees no zoom transition
     * in progress.
     */
    public static void setZoom( final int amount ) {
        final int _amount = FixedMath.clamp( 0x10000, 0, 0x10000 );

        zoomTarget = _amount;
        zoomCurrent = _amount;

        return;
    }

    /**
     * Starts a header banner and returns its version number, or -1 when a banner is already
     * showing and replace is false. Mode 0 scrolls the whole text as a marquee; mode 1 splits it
     * on newlines and shows one line at a time. duration is in time units and sets textEnd.
     */
    public static int showText( final String text, final boolean replace, final int duration, final int mode ) {
        // The upper-case copy is what gets stored, split into lines and drawn.
        final String localString = text.toUpperCase();

        if ( pendingText != null && !replace ) {
            return -1;                                                // don't interrupt text which is already in progress.
        }
        pendingText = localString;
        // Banner timing starts from the current screen clock; paintMatch divides time - textStart
        // by textEnd - textStart to get progress.
        textStart = time;
        textEnd = time + duration;
        textMode = mode;
        // The new version tells holders of older version numbers that their text has been
        // replaced.
        textVersion++;

        // Parse into lines?
        if ( mode == 1 ) {
            int idx = 0;
            int lastIdx = 0;
            int nLines = 0;
            // Example: A, a newline, then B gives lines A and B and lineCount 2. A trailing
            // newline adds an empty last line, and text without a newline gives a single line.
            textLines[ 0 ] = "";

            // lastIdx is the start of the next line; it becomes -1 once the final line has been
            // taken.
            while ( lastIdx != -1 ) {
                if ( ( idx = pendingText.indexOf( '\n', lastIdx ) ) == -1 ) {   // no more newlines? this is the last line.
                    textLines[ nLines ] = pendingText.substring( lastIdx );
                    lastIdx = -1;
                    nLines++;
                } else {
                    textLines[ nLines ] = pendingText.substring( lastIdx, idx );
                    nLines++;
                    lastIdx = idx + 1;
                }
            }

            lineCount = nLines;
        } else {
            lineCount = 0;
        }

        return textVersion;
    }

    /**
     * Drops the banner and blanks every textLines entry. The version bump lets isTextNewer report
     * the clear as a change.
     */
    public static void clearText() {
        pendingText = null;
        textVersion++;

        for ( int i = 0; i < textLines.length; i++ ) {
            textLines[ i ] = null;
        }

        return;
    }

    /**
     * True while a banner is pending; paintMatch draws the banner only then.
     */
    public static boolean hasText() {
        if ( pendingText != null ) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Tells a caller holding a version from showText whether a later showText or clearText has
     * run. For example, after showText returns 5 and clearText runs, isTextNewer(5) is true.
     */
    public static boolean isTextNewer( final int version ) {
        if ( textVersion > version ) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Pauses the engine and loads the dart resource set. In states 3 to 6, the states that paint
     * the match view, it also loads the dartboard.
     */
    public final void onPause() {
        Application.pauseEngine();
        dartResources.load();

        switch ( this.state ) {
            case 3:
            case 4:
            case 5:
            case 6:
                GameScreen.loadDartboard();
                break;
            default:
                break;
        }
    }

    /**
     * Creates the dartboard resource set and sprite on first use, then loads the sprite. The null
     * checks make repeated calls reuse the same objects.
     */
    private static void loadDartboard() {
        if ( GameScreen.boardResources == null ) {
            GameScreen.boardResources = new ResourceSet( "/dartboard.is", false );
        }

        if ( GameScreen.dartboardImage == null ) {
            GameScreen.dartboardImage = GameScreen.boardResources.getSprite( "dartboard" );
        }

        // Runs on every call, so callers such as paintBackground can call this method every frame.
        GameScreen.dartboardImage.load();

        return;
    }

    /**
     * Enters a new state. It updates the restart item (disabled only in state 4), reopens the main
     * menu on its first entry, resets phase, does the state's entry work, then restarts elapsed
     * and sets continueDelay.
     */
    private void setState( final int newState ) {
        this.state = newState;

        if ( this.state != 4 ) {
            restartItem.enabled = true;
        } else {
            restartItem.enabled = false;
        }
        // Index 1 is the first item after the title, so the pause menu opens on CONTINUE.
        GameScreen.mainMenu.selectedIndex = 1;
        GameScreen.mainMenu.refresh();

        final GameScreen curr = this;
        // phase is the sub-step counter update uses in state 3, so each state starts at step 0.
        phase = 0;
        int idx = -1;
        int delay;

        switch ( curr.state ) {
            // State 3, bull-off: loads the board and, except for gameIndex 1, the darts. On the
            // first leg it also starts player0's match and posts the opening banner.
            case 3:
                Application.pauseEngine();
                loadDartboard();
                if ( MainMenuScreen.gameIndex != 1 ) {
                    dartResources.load();
                }
                // Restarting time also restarts banner timing for the text posted just below.
                GameScreen.time = 0;
                if ( turnCount == 0 ) {
                    curr.player0.startMatch( GameScreen.gameMode, 0 );
                    showText( "CLOSEST TO THE BULL STARTS...", true, 262144, 0 );
                }
                delay = -1;
                break;
            case 4:
                clearText();

                // Starting seat is the bull-off result XOR the low bit of turnCount, so the
                // starter alternates each leg. Example: bull-off returns 0 and turnCount is 1, so
                // seat 1 starts.
                idx = curr.player0.getNextState() ^ ( turnCount & 1 );
                curr.player1.startMatch( GameScreen.gameMode, idx );
                // isComputerTurn chooses between the surname banner and the numbered-player
                // banner.
                if ( !curr.player0.isComputerTurn() ) {
                    showText( surnames[ GameScreen.playerOrder[ idx ] ].toUpperCase() + " TO START...", true, 196608, 0 );
                } else {
                    showText( "PLAYER " + ( idx + 1 ) + " TO THROW!", true, 131072, 0 );
                }
                delay = -1;
                break;
            case 5:
                // A getNextState of 0 or more is the winning seat and adds one to its setScores. A
                // negative value is a draw and adds nothing.
                if ( curr.player1.getNextState() >= 0 ) {
                    GameScreen.setScores[ curr.player1.getNextState() ]++;
                }

                // Counting the finished leg here flips the starting seat in the next setState(4)
                // and makes state 3 skip the bull-off.
                turnCount++;
                if ( curr.playersCreated ) {
                    // When isComputerTurn is true the result is reported by player number;
                    // otherwise seat 0 is reported as YOU WON and seat 1 as YOU LOST.
                    if ( curr.player1.isComputerTurn() ) {
                        if ( curr.player1.getNextState() < 0 ) {
                            showText( "IT'S A DRAW !", true, 196608, 0 );
                        } else {
                            showText( "PLAYER " + ( curr.player1.getNextState() + 1 ) + " WON!", true, 196608, 0 );
                        }
                    } else if ( curr.player1.getNextState() == 0 ) {
                        showText( "YOU WON!", true, 196608, 0 );
                    } else if ( curr.player1.getNextState() == 1 ) {
                        showText( "YOU LOST!", true, 196608, 0 );
                    } else {
                        showText( "it's a draw", true, 196608, 0 );
                    }
                }
                delay = -1;
                break;
            default:
                delay = -1;
                break;
        }

        // Every state entry restarts elapsed, so continueDelay is measured from this call.
        curr.elapsed = 0;
        curr.continueDelay = delay;
    }

    /**
     * Returns an integer in min..max inclusive from the remainder of a non-negative random value.
     * With min 2 and max 5 the remainder is 0..3, giving 2..5. update passes fixed-point bounds,
     * so there the result is a fixed-point time.
     */
    public static int randomRange( final int min, final int max ) {
        return Math.abs( random.nextInt() ) % ( max - min + 1 ) + min;
    }

    /**
     * Loads the player and checkout tables, sizes the bracket cells, builds the message box and
     * resource sets, and computes the base layout. It then registers this screen as listener of
     * all four menus and fills the menus and texts. initMenus needs descriptions, so the player
     * table must be read first.
     */
    public GameScreen() {
        int i = 0;
        int idx = 0;
        int max = 0;
        // Text drawn by drawLabel, drawCenteredText and the other font calls is clipped to this
        // display clip.
        screenClip = DisplayUtil.clip;

        Vector buffer = new Vector();
        String[] headers = null;

        // readCsv adds one column array to buffer per header, so header index i is also the buffer
        // index; headers not matched here are skipped.
        headers = readCsv( "/players_en.bin", buffer );
        for ( i = 0; i < headers.length; i++ ) {
            if ( headers[ i ].compareTo( "Forename" ) == 0 ) {
                forenames = stringColumn( buffer, i );
            } else if ( headers[ i ].compareTo( "Surname" ) == 0 ) {
                surnames = stringColumn( buffer, i );
            } else if ( headers[ i ].compareTo( "Displayname" ) == 0 ) {
                displayNames = stringColumn( buffer, i );
            } else if ( headers[ i ].compareTo( "ShortDisplayname" ) == 0 ) {
                shortNames = stringColumn( buffer, i );
            } else if ( headers[ i ].compareTo( "Nickname" ) == 0 ) {
                nicknames = stringColumn( buffer, i );
            } else if ( headers[ i ].compareTo( "Skill" ) == 0 ) {
                skills = byteColumn( buffer, i );
            } else if ( headers[ i ].compareTo( "Description" ) == 0 ) {
                descriptions = stringColumn( buffer, i );
            }
        }
        // Bracket cells are sized to fit the longest surname.
        for ( i = 0; i < surnames.length; i++ ) {
            // Finds the longest surname by character count; its index is then measured with the
            // body font below.
            if ( max < surnames[ i ].length() ) {
                max = surnames[ i ].length();
                idx = i;
            }
        }
        // One X on each side of the longest surname pads the bracket cell width.
        cellWidth = GameFonts.bodyFont.stringWidth( "X" + surnames[ idx ] + "X" );

        // Emptying the buffer keeps header and buffer indexes aligned for the second table.
        buffer.removeAllElements();
        headers = readCsv( "/checkouts.bin", buffer );
        for ( i = 0; i < headers.length; i++ ) {
            if ( headers[ i ].compareTo( "Score" ) == 0 ) {
                scores = byteColumn( buffer, i );
            } else if ( headers[ i ].compareTo( "DartOne" ) == 0 ) {
                dartThrows[ 0 ] = byteColumn( buffer, i );
            } else if ( headers[ i ].compareTo( "DartTwo" ) == 0 ) {
                dartThrows[ 1 ] = byteColumn( buffer, i );
            } else if ( headers[ i ].compareTo( "DartThree" ) == 0 ) {
                dartThrows[ 2 ] = byteColumn( buffer, i );
            } else if ( headers[ i ].compareTo( "NumDarts" ) == 0 ) {
                numDarts = byteColumn( buffer, i );
            }
        }

        // setMessage rewrites the box's size, position and spacing before each use, so these
        // settings apply only until then.
        messageBox = new MessageBox();
        messageBox.text.align = 3;
        messageBox.text.lineSpacing = GameFonts.bodyFont.getHeight() - 2;
        messageBox.bounds.height = (short)DisplayUtil.scaleY( GameFonts.bodyFont.getHeight() * 10 );
        messageBox.bounds.width = (short)( DisplayUtil.width - 6 );

        // Load resources.
        gameResources = new ResourceSet( "/game.is", false );
        dbBacking = gameResources.getSprite( "db-backing" );
        boardResources = new ResourceSet( "/dartboard.is", false );
        dartboardImage = boardResources.getSprite( "dartboard" );
        headerBackground = gameResources.getSprite( "header-background" );
        scoreboardLeftFill = gameResources.getSprite( "scoreboard-left-fill" );
        scoreboardPartition = gameResources.getSprite( "scoreboard-partition" );
        scoreboardRightFill = gameResources.getSprite( "scoreboard-right-fill" );
        scoreboardHeader = gameResources.getSprite( "scoreboard-header" );

        // Dart resources.
        dartResources = new ResourceSet( "/darts.is", false );
        dartImage = dartResources.getSprite( "dart" );
        dartInBoardImage = dartResources.getSprite( "dart-in-board" );

        // Base layout sizes.
        headerWidth = headerBackground.getHeight( 0 );
        screenWidth = DisplayUtil.width;
        // Worked example: scoreboard fill 10, header 12 and body font 14 on a 320-high display
        // give barY = 320 - (20 + 12 + 14) = 274.
        barY = DisplayUtil.height - ( ( scoreboardLeftFill.getHeight( 0 ) << 1 ) + scoreboardHeader.getHeight( 0 ) + GameFonts.bodyFont.getHeight() );
        footerY = DisplayUtil.height - GameFonts.bodyFont.getHeight();

        // All zoom factors start at 1.0, so the first updateLayout gives unscaled rectangles.
        zoom = 0x10000;
        setZoom( 0x10000 );
        fixedScale = 0x10000;

        // paused is false on a new screen, so the layout is computed here before the first paint.
        if ( !paused ) {
            updateLayout();
        }

        // Each menu reports its selections to onItemSelected on this screen.
        mainMenu.listener = this;
        restartMenu.listener = this;
        cheatMenu.listener = this;
        quitMenu.listener = this;
        initMenus();
    }

    /**
     * Replaces the R5..R1 markers in every description and fills the tournament, welcome and
     * commentary strings. It then builds the four popup menus with labels, sizes and vertical
     * centring.
     */
    private static void initMenus() {
        // Expand the placeholders in the player descriptions.
        final String rRank = "Rank";
        final String rAge = "Age";
        final String rHome = "Home Town";
        final String rNick = "Nickname";
        final String rDarts = "Darts Used";

        String s;
        int a;

        descriptionsFormatted = new String[ descriptions.length ];
        // Only the first occurrence of each marker is replaced, and every description must contain
        // all five markers, since a missing one makes indexOf return -1 and substring throw.
        // Example: R1: 5 becomes Rank: 5.
        for ( int i = 0; i < descriptions.length; i++ ) {
            descriptionsFormatted[ i ] = descriptions[ i ];

            a = descriptionsFormatted[ i ].indexOf( "R5" );
            s = descriptionsFormatted[ i ].substring( 0, a ) +
                rDarts +
                descriptionsFormatted[ i ].substring( a + 2, descriptionsFormatted[ i ].length() );
            descriptionsFormatted[ i ] = s;

            a = descriptionsFormatted[ i ].indexOf( "R4" );
            s = descriptionsFormatted[ i ].substring( 0, a ) +
                rNick +
                descriptionsFormatted[ i ].substring( a + 2, descriptionsFormatted[ i ].length() );
            descriptionsFormatted[ i ] = s;

            a = descriptionsFormatted[ i ].indexOf( "R3" );
            s = descriptionsFormatted[ i ].substring( 0, a ) +
                rHome +
                descriptionsFormatted[ i ].substring( a + 2, descriptionsFormatted[ i ].length() );
            descriptionsFormatted[ i ] = s;

            a = descriptionsFormatted[ i ].indexOf( "R2" );
            s = descriptionsFormatted[ i ].substring( 0, a ) +
                rAge +
                descriptionsFormatted[ i ].substring( a + 2, descriptionsFormatted[ i ].length() );
            descriptionsFormatted[ i ] = s;

            a = descriptionsFormatted[ i ].indexOf( "R1" );
            s = descriptionsFormatted[ i ].substring( 0, a ) +
                rRank +
                descriptionsFormatted[ i ].substring( a + 2, descriptionsFormatted[ i ].length() );
            descriptionsFormatted[ i ] = s;
        }

        tournamentTitles[ 0 ] = "EUROPEAN CHAMPIONSHIPS";
        tournamentTitles[ 1 ] = "W&M PREMIER LEAGUE";
        tournamentTitles[ 2 ] = "LAS VEGAS DESERT CLASSIC";
        tournamentTitles[ 3 ] = "LADBROKES WORLD\nDARTS CHAMPIONSHIP";

        tournamentShortTitles[ 0 ] = "EUROPEAN";
        tournamentShortTitles[ 1 ] = "W&M PREMIER";
        tournamentShortTitles[ 2 ] = "LAS VEGAS";
        tournamentShortTitles[ 3 ] = "LADBROKES WORLD";

        tournamentSuffixes[ 0 ] = "CHAMPIONSHIPS";
        tournamentSuffixes[ 1 ] = "LEAGUE";
        tournamentSuffixes[ 2 ] = "DESERT CLASSIC";
        tournamentSuffixes[ 3 ] = "DARTS CHAMPIONSHIP";

        welcomeTexts[ 0 ] = "WELCOME TO THE EUROPEAN CHAMPIONSHIPS! THIS TOURNAMENT CONSISTS OF FOUR KNOCKOUT ROUNDS.";
        welcomeTexts[ 1 ] = "WELCOME TO WHITE & MACKAY PREMIER LEAGUE! THIS TOURNAMENT CONSISTS OF FIVE KNOCKOUT ROUNDS.";
        welcomeTexts[ 2 ] = "WELCOME TO LAS VEGAS DESERT CLASSIC! THIS TOURNAMENT CONSISTS OF FIVE KNOCKOUT ROUNDS.";
        welcomeTexts[ 3 ] = "WELCOME TO LADBROKES WORLD DARTS CHAMPIONSHIP! THIS TOURNAMENT CONSISTS OF FIVE KNOCKOUT ROUNDS.";

        commentaryOpening[ 0 ] = " THERE ARE NO KINGS OR QUEENS, JUST TWO GENIUSES AND THEIR TUNGSTEN!";
        commentaryOpening[ 1 ] = " THERE\'S NO ONE QUICKER THAN THESE TWO TUNGSTEN TOSSERS.";
        commentaryOpening[ 2 ] = " THE PLAYERS ARE UNDER SO MUCH DURESS, IT\'S LIKE DURASSIC PARK OUT THERE!";

        commentaryBehind[ 0 ] = "IS NOT JUST AN UNDERDOG, HE'S AN UNDERPUPPY!";
        commentaryBehind[ 1 ] = "LOOKS LIKE HIS FACE IS SAGGING WITH TENSION...";
        commentaryBehind[ 2 ] = "IS ABOUT AS HAPPY AS A PENGUIN IN A MICROWAVE.";

        commentaryAhead[ 0 ] = "IS PLAYING LIKE ROBIN HOOD IN THE NOTTINGHAM SUPER LEAGUE!";
        commentaryAhead[ 1 ] = "IS CHUFFING LIKE A CHOO-CHOO TRAIN.";
        commentaryAhead[ 2 ] = "IS AS SLICK AS MINESTRONE SOUP.";

        commentaryTied[ 0 ] = "HAS LEVELED THE MATCH. TELL YOUR AUNTIE TO STOP MAKING THE COOKIES AND COME AND WATCH THESE TWO ATHLETES!";
        commentaryTied[ 1 ] = "THE FANS NOW, WITH THEIR EYES PIERCED ON THE DARTBOARD.";
        commentaryTied[ 2 ] = "YOU MIGHT SEE SOME SHAKESPEARE ON TV BUT HOW ABOUT THIS FOR DRAMA!";

        // Main menu.
        gameMenuItem.label = new TextLabel( GameFonts.titleFont, "GAME MENU" );
        continueItem.label = new TextLabel( GameFonts.bodyFont, "CONTINUE" );
        restartItem.label = new TextLabel( GameFonts.bodyFont, "RESTART" );
        mainMenuItem.label = new TextLabel( GameFonts.bodyFont, "MAIN MENU" );
        cheatItem.label = new TextLabel( GameFonts.bodyFont, "CHEAT MENU" );

        mainMenu.bounds.width = (short)DisplayUtil.width;
        mainMenu.bounds.x = 0;
        mainMenu.bounds.height = (short)( GameFonts.bodyFont.getHeight() * 7 + GameFonts.titleFont.getHeight() );
        // Shift binds looser than minus, so this is (height - menu height) / 2, centring the menu
        // vertically; the other menus use the same form.
        mainMenu.bounds.y = (short)( DisplayUtil.height - mainMenu.bounds.height >> 1 );

        // Clearing before adding lets initMenus run again without duplicating items.
        mainMenu.clear();
        mainMenu.add( gameMenuItem );
        mainMenu.add( continueItem );
        mainMenu.add( restartItem );
        mainMenu.add( mainMenuItem );
        mainMenu.add( cheatItem );
        // MAIN MENU starts disabled; onItemSelected still checks for it before opening the quit
        // popup.
        mainMenuItem.enabled = false;
        mainMenu.refresh();
        // Each menu is refreshed and packed after all its items are added.
        mainMenu.pack();

        // Restart menu.
        restartQuestion.label = new TextLabel( GameFonts.titleFont, "RESTART?" );
        noItem.label = new TextLabel( GameFonts.bodyFont, "NO" );
        yesItem.label = new TextLabel( GameFonts.bodyFont, "YES" );

        restartMenu.clear();
        restartMenu.add( restartQuestion );
        restartMenu.add( noItem );
        restartMenu.add( yesItem );

        restartMenu.bounds.width = (short)DisplayUtil.width;
        restartMenu.bounds.x = 0;
        // Four body lines plus the title, the same height the quit menu uses.
        restartMenu.bounds.height = (short)( ( GameFonts.bodyFont.getHeight() << 2 ) + GameFonts.titleFont.getHeight() );
        restartMenu.bounds.y = (short)( DisplayUtil.height - restartMenu.bounds.height >> 1 );

        restartMenu.refresh();
        restartMenu.pack();

        // Quit menu.
        quitQuestion.label = new TextLabel( GameFonts.titleFont, "QUIT" );
        quitNoItem.label = new TextLabel( GameFonts.bodyFont, "NO" );
        quitYesItem.label = new TextLabel( GameFonts.bodyFont, "YES" );

        quitMenu.clear();
        quitMenu.add( quitQuestion );
        quitMenu.add( quitNoItem );
        quitMenu.add( quitYesItem );

        quitMenu.bounds.width = (short)DisplayUtil.width;
        quitMenu.bounds.x = 0;
        quitMenu.bounds.height = (short)( ( GameFonts.bodyFont.getHeight() << 2 ) + GameFonts.titleFont.getHeight() );
        quitMenu.bounds.y = (short)( DisplayUtil.height - quitMenu.bounds.height >> 1 );

        quitMenu.refresh();
        quitMenu.pack();

        // Cheat menu.
        cheatsTitle.label = new TextLabel( GameFonts.titleFont, "CHEATS" );
        toggleFpsItem.label = new TextLabel( GameFonts.bodyFont, "TOGGLE FPS" );
        winLegItem.label = new TextLabel( GameFonts.bodyFont, "WIN LEG" );
        winSetItem.label = new TextLabel( GameFonts.bodyFont, "WIN SET" );
        winMatchItem.label = new TextLabel( GameFonts.bodyFont, "WIN MATCH" );
        unlockAllItem.label = new TextLabel( GameFonts.bodyFont, "UNLOCK ALL TOURNAMENTS" );

        cheatMenu.clear();
        cheatMenu.add( cheatsTitle );
        cheatMenu.add( toggleFpsItem );
        cheatMenu.add( winLegItem );
        cheatMenu.add( winSetItem );
        cheatMenu.add( winMatchItem );
        cheatMenu.add( unlockAllItem );

        cheatMenu.bounds.width = (short)DisplayUtil.width;
        cheatMenu.bounds.x = 0;
        // Eleven body lines plus the title, for the title and five cheat entries.
        cheatMenu.bounds.height = (short)( GameFonts.bodyFont.getHeight() * 11 + GameFonts.titleFont.getHeight() );
        cheatMenu.bounds.y = (short)( DisplayUtil.height - cheatMenu.bounds.height >> 1 );

        cheatMenu.refresh();
        cheatMenu.pack();
    }

    /**
     * Eases zoomCurrent toward zoomTarget, then recomputes the header, game area, right-hand area
     * and three bottom-bar rectangles. It points highlightRect at the bar that matches the player
     * count.
     */
    private static void updateLayout() {
        // Overshooting in either direction snaps zoomCurrent to the target and clears zoomSpeed.
        if ( zoomTarget != zoomCurrent ) {
            final int prev = zoomCurrent;
            zoomCurrent += FixedMath.mulSigned( Application.lagAmount, 0 );
            if ( prev < zoomTarget && zoomCurrent > zoomTarget ) {    // did just now complete transition.
                zoomCurrent = zoomTarget;
                zoomSpeed = 0;
            } else if ( prev > zoomTarget && zoomCurrent < zoomTarget ) {
                zoomCurrent = zoomTarget;
                zoomSpeed = 0;
            }
        }

        // Compute zoomed dimensions (fixed point, truncated toward zero).
        final int headerScaled = FixedMath.mulSigned( headerWidth << 16, zoom );
        // A negative product is negated, shifted and negated back, so the integer part is
        // truncated toward zero: -1.5 gives -1, where a plain shift would give -2.
        final short zoomedHeaderWidth = (short)( headerScaled < 0 ? -( -headerScaled >> 16 ) : headerScaled >> 16 );
        final int widthScaled = FixedMath.mulSigned( screenWidth << 16, zoomCurrent );
        final short zoomedScreenWidth = (short)( widthScaled < 0 ? -( -widthScaled >> 16 ) : widthScaled >> 16 );
        // The bar height is scaled by fixedScale and the bar stays anchored at footerY, so
        // shrinking it moves its top edge down.
        final int barHeight = footerY - barY;
        final int barScaled = FixedMath.mulSigned( barHeight << 16, fixedScale );
        final int zoomedBarHeight = barScaled < 0 ? -( -barScaled >> 16 ) : barScaled >> 16;
        final short zoomedBarY = (short)( footerY - (short)zoomedBarHeight );

        boardRect.x = 0;
        boardRect.y = 0;
        boardRect.width = (short)DisplayUtil.width;
        boardRect.height = zoomedHeaderWidth;

        // The game area runs from the header bottom to the bar top at the zoomed width; markerRect
        // takes the remaining width to its right.
        scoreRect.x = 0;
        scoreRect.y = zoomedHeaderWidth;
        scoreRect.width = zoomedScreenWidth;
        scoreRect.height = (short)( zoomedBarY - zoomedHeaderWidth );

        markerRect.x = zoomedScreenWidth;
        markerRect.y = zoomedHeaderWidth;
        markerRect.width = (short)( DisplayUtil.width - zoomedScreenWidth );
        markerRect.height = (short)( zoomedBarY - zoomedHeaderWidth );

        rightRect.x = 0;
        rightRect.y = zoomedBarY;
        rightRect.width = (short)DisplayUtil.width;
        rightRect.height = (short)( footerY - zoomedBarY );

        labelRect.x = 0;
        // One scoreboard row height, or scaleY(18) before the sprite exists. labelRect sits one
        // row higher than rightRect and hiddenRect two rows higher, leaving room for three or four
        // player rows.
        final int lSpace = ( scoreboardLeftFill != null ) ? (int)scoreboardLeftFill.getHeight( 0 ) : DisplayUtil.scaleY( 18 );
        labelRect.y = (short)( zoomedBarY - lSpace );
        labelRect.width = (short)DisplayUtil.width;
        labelRect.height = (short)( footerY - zoomedBarY );

        hiddenRect.x = 0;
        hiddenRect.y = (short)( zoomedBarY - ( lSpace << 1 ) );
        hiddenRect.width = (short)DisplayUtil.width;
        hiddenRect.height = (short)( footerY - zoomedBarY );

        // rightRect is the default; gameIndex 0, 6 and 7 with 3 or 4 selected players switch to
        // the taller bars.
        GameScreen.highlightRect = GameScreen.rightRect;
        if ( MainMenuScreen.gameIndex == 6 || MainMenuScreen.gameIndex == 0 || MainMenuScreen.gameIndex == 7 ) {
            if ( MainMenuScreen.selectedPlayers == 3 ) {
                GameScreen.highlightRect = GameScreen.labelRect;
                return;
            }
            if ( MainMenuScreen.selectedPlayers == 4 ) {
                GameScreen.highlightRect = GameScreen.hiddenRect;
            }
        }

        return;
    }

    /**
     * Handles selections from all four menus by item identity. Confirmation items open nested
     * popups, YES items restart or leave, and cheat items close the popups and force the state
     * machine forward. Pending keys are cleared at the end.
     */
    public final void onItemSelected( final BaseScreen screen, final MenuItem item ) {
        // CONTINUE only unpauses; the popup flags are left unchanged.
        if ( item == continueItem ) {
            paused = false;
        }
        // Restart pauses the engine, runs startGame with the current gameMode, then closes the
        // popups.
        if ( item == yesItem ) {
            Application.pauseEngine();
            startGame( gameMode );
            paused = false;
            restartMenuOpen = false;
        } else if ( item == noItem ) {
            restartMenuOpen = false;
        } else if ( item == quitYesItem ) {
            // Clearing maxScoreFlag matters because update, paint and the MAIN MENU item all
            // refuse pause and quit handling while it is set.
            if ( ( MainMenuScreen.gameIndex == 6 || MainMenuScreen.gameIndex == 0 || MainMenuScreen.gameIndex == 7 || MainMenuScreen.gameIndex == 1 ) && player1.maxScoreFlag ) {
                player1.maxScoreFlag = false;
            }
            paused = false;
            quitMenuOpen = false;
            GameApp.returnToMainMenu();
        } else if ( item == quitNoItem ) {
            quitMenuOpen = false;
        } else if ( item == restartItem ) {                           // don't actually directly restart. Ask first.
            restartMenuOpen = true;
        }

        if ( item == cheatItem ) {
            cheatMenuOpen = true;
        }
        if ( item == toggleFpsItem ) {
            paused = false;
            cheatMenuOpen = false;
        }
        // The second check sees the state set by the first, so from state 3 a single selection
        // ends both the bull-off and the leg and lands in state 5.
        if ( item == winLegItem ) {
            if ( state == 3 ) {
                this.player0.handleKeyPress( 0 );
                setState( 4 );
            }
            if ( state == 4 ) {
                this.player1.handleKeyPress( 0 );
                setState( 5 );
            }
            paused = false;
            cheatMenuOpen = false;
            awaitingInput = false;
        }
        if ( item == winSetItem ) {
            if ( state == 3 ) {
                this.player0.handleKeyPress( 0 );
                setState( 4 );
            }
            if ( state == 4 ) {
                // Win set primes turnCount and the set scores before ending the leg; setState(5)
                // then adds one set for the reported winner and increments turnCount again.
                turnCount = 1;
                setScores[ 0 ] = 1;
                setScores[ 1 ] = 0;
                this.player1.handleKeyPress( 0 );
                setState( 5 );
            }
            paused = false;
            cheatMenuOpen = false;
            awaitingInput = false;
        }
        if ( item == winMatchItem ) {
            // Game 1 is unlocked first, whatever state the match is in.
            MainMenuScreen.setUnlockedGame( 1 );

            if ( state == 3 ) {
                this.player0.handleKeyPress( 0 );
                setState( 4 );
            }
            if ( state == 4 ) {
                turnCount = 0;
                legScores[ 0 ] = 0;
                legScores[ 1 ] = 0;

                turnCount = 1;
                setScores[ 0 ] = 1;
                setScores[ 1 ] = 0;
                this.player1.handleKeyPress( 0 );
                setState( 5 );
            }
            paused = false;
            cheatMenuOpen = false;
            awaitingInput = false;
        }
        if ( item == unlockAllItem ) {
            MainMenuScreen.setPendingFlag( 0 );
            MainMenuScreen.setPendingFlag( 1 );
            MainMenuScreen.setPendingFlag( 2 );
            MainMenuScreen.setPendingFlag( 3 );
            MainMenuScreen.setUnlockedGame( 0 );
            MainMenuScreen.setUnlockedGame( 1 );
            MainMenuScreen.setUnlockedGame( 2 );
            MainMenuScreen.setUnlockedGame( 3 );

            paused = false;
            cheatMenuOpen = false;
            awaitingInput = false;
        }
        // The quit popup opens only outside states 0 and 1 and while maxScoreFlag is clear, the
        // same conditions the pause key uses.
        if ( item == mainMenuItem && state != 0 && state != 1 && !player1.maxScoreFlag ) {
            GameApp.playMenuSound();
            quitMenuOpen = true;
        }

        // Clearing keys stops the key that chose the item from being handled again by update.
        DisplayUtil.clearKeys();

        return;
    }

    /**
     * Forwards scene changes to MainMenuScreen.parentScreen, cast to GameFonts.
     */
    public final void onSceneChanged( final BaseScreen screen, final boolean goingBack ) {
        ( (GameFonts)MainMenuScreen.parentScreen ).onSceneChanged( screen, goingBack );

        return;
    }

    /**
     * Creates the bull-off and rules objects for MainMenuScreen.gameIndex, resets the match
     * counters and enters state 3. Every branch pairs ClosestToPin with the game's rules object.
     * An index with no branch leaves player0, player1 and playersCreated as they were.
     */
    public final void startGame( final int mode ) {
        System.out.println( "NEW GAME" );
        if ( MainMenuScreen.gameIndex == 0 ) {
            player0 = new ClosestToPin();
            player1 = new X01Game();
            playersCreated = true;
        } else if ( MainMenuScreen.gameIndex == 6 ) {
            player0 = new ClosestToPin();
            player1 = new X01Game();
            playersCreated = true;
        } else if ( MainMenuScreen.gameIndex == 7 ) {
            player0 = new ClosestToPin();
            player1 = new X01Game();
            playersCreated = true;
        } else if ( MainMenuScreen.gameIndex == 2 ) {
            player0 = new ClosestToPin();
            player1 = new ClockGame();
            playersCreated = true;
        } else if ( MainMenuScreen.gameIndex == 9 ) {
            player0 = new ClosestToPin();
            player1 = new GolfGame();
            playersCreated = true;
        } else if ( MainMenuScreen.gameIndex == 3 ) {
            player0 = new ClosestToPin();
            player1 = new ComputerPlayerD();
            playersCreated = true;
        } else if ( MainMenuScreen.gameIndex == 4 ) {
            player0 = new ClosestToPin();
            player1 = new CricketGame();
            playersCreated = true;
        }

        this.awaitingInput = false;

        gameMode = mode;

        // Clear scores.
        setNumber = 0;
        // turnCount 0 makes setState(3) start player0's match and post the bull-off banner.
        turnCount = 0;
        for ( int i = 0; i < 4; i++ ) {
            legScores[ i ] = 0;
            setScores[ i ] = 0;
        }

        // setState recomputes this flag on entry, so setState(3) overwrites this value.
        restartItem.enabled = false;

        // Avoid starting a game when no players were created.
        if ( playersCreated ) {
            setState( 3 );
        }

        Application.requestGc();
    }

    /**
     * True only in state 4, while player1 runs the leg.
     */
    public final boolean isPlayerTurn() {
        if ( state == 4 ) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A match counts as active once player1 exists and its gameState is not 5; only then does
     * saveState write full data.
     */
    public final boolean hasActiveGame() {
        if ( player1 == null ) {
            return false;
        } else {
            if ( player1.gameState == 5 ) {
                return false;
            } else {
                return true;
            }
        }
    }

    public final void onShow() {
    }

    /**
     * Loads the game set every time, and also the dartboard and darts unless the bracket state 9
     * is showing. Exceptions are printed, not thrown.
     */
    public final void releaseResources() {
        try {
            gameResources.load();

            if ( state != 9 ) {
                loadDartboard();
                dartResources.load();
            }
        } catch ( final Exception e ) {
            e.printStackTrace();
        }

        return;
    }

    /**
     * Unloads all three resource sets; onResume calls this. Exceptions are printed and swallowed.
     */
    public final void loadResources() {
        try {
            gameResources.unload();
            boardResources.unload();
            dartResources.unload();
        } catch ( final Exception e ) {
            e.printStackTrace();
        }

        return;
    }

    public final void onHide() {
    }

    public final void onResume() {
        this.loadResources();
    }

    /**
     * Runs one frame. While paused only the open popup updates. Otherwise it checks the pause and
     * back keys, advances time and the event schedule, then steps the state machine (3 bull-off, 4
     * leg, 5 result).
     */
    public final void update() {
        // Popup menu?
        if ( paused ) {
            // Popups take priority in the order cheat, restart, quit, then the main pause menu,
            // the same order paint uses.
            if ( cheatMenuOpen ) {
                cheatMenu.update();
                return;
            }
            if ( restartMenuOpen ) {
                restartMenu.update();
                return;
            }
            if ( quitMenuOpen ) {
                quitMenu.update();
                return;
            }
            mainMenu.update();
            return;
        }
        // Pausing is refused in states 0, 1 and 9 and while player1.maxScoreFlag is set. On
        // pausing, cheat availability follows DisplayUtil.cheatsLocked and the menu reopens on
        // CONTINUE.
        if ( DisplayUtil.isKeyPressed( 32768 ) && state != 0 && state != 1 && !player1.maxScoreFlag && state != 9 ) {
            paused = true;
            cheatItem.enabled = !DisplayUtil.cheatsLocked;
            if ( this.state != 4 ) {
                restartItem.enabled = true;
            } else {
                restartItem.enabled = false;
            }
            GameScreen.mainMenu.selectedIndex = 1;
            GameScreen.mainMenu.refresh();

            GameApp.playMenuSound();
        }
        // The back key cancels an aim in progress on whichever object is active: player0 during
        // bull-off phase 1, player1 during a leg.
        if ( phase == 1 ) {
            if ( DisplayUtil.isKeyPressed( 65536 ) && player0.aimState == 1 ) {
                player0.cancelThrow( false );
                player0.aimState = 0;
            }
        } else if ( this.state == 4 ) {
            if ( DisplayUtil.isKeyPressed( 65536 ) && player1.aimState == 1 ) {
                player1.cancelThrow( false );
                player1.aimState = 0;
            }
        }

        // Essential time tracking.
        GameScreen.time += Application.lagAmount;

        // Jitteryness.
        if ( nextEventTime + nextEventDelay <= time ) {
            // Rescheduled once time reaches nextEventTime + nextEventDelay. At time T the next
            // reschedule falls between T + minDelay + minJitter and T + maxDelay + maxJitter.
            nextEventTime = time + randomRange( minDelay, maxDelay );
            nextEventDelay = randomRange( minJitter, maxJitter );
        }

        // Screen-specific updating.
        final int delta = Application.lagAmount;
        final GameScreen curr = this;

        // elapsed advances by the same lag as time, so each measures from its own last reset.
        curr.elapsed += delta;
        switch ( curr.state ) {
            case 3:
                // First leg only: phase 0 waits one frame, phase 1 lets player0 run the bull-off,
                // and phase 2 waits for a continue key. Later legs go straight to state 4.
                if ( turnCount == 0 ) {
                    if ( phase == 0 ) {                               // short pause before the throw.
                        phase++;
                        return;
                    } else if ( phase == 1 ) {                        // closest to the bull decides who starts.
                        curr.player0.update( delta );

                        // A gameState of 5 on player0 marks the bull-off as finished. time is
                        // reset so the winner banner starts its timing now.
                        if ( curr.player0.gameState == 5 ) {
                            phase++;
                            GameApp.playMenuSound();
                            GameScreen.time = 0;
                            // getNextState gives the bull-off winner's seat, mapped through
                            // playerOrder to a surname when isComputerTurn is false.
                            if ( !curr.player0.isComputerTurn() ) {
                                showText( surnames[ GameScreen.playerOrder[ curr.player0.getNextState() ] ].toUpperCase() + " WON!", true, 196608, 0 );
                                return;
                            }
                            showText( "PLAYER " + ( curr.player0.getNextState() + 1 ) + " WON!", true, 196608, 0 );
                            return;
                        }
                    } else if ( phase == 2 ) {                        // wait for a key to continue.
                        // The same two key codes also continue from state 5.
                        if ( DisplayUtil.isKeyPressed( 16 ) || DisplayUtil.isKeyPressed( 2048 ) ) {
                            curr.setState( 4 );
                            GameApp.playMenuSound();
                            return;
                        }
                    }
                } else {
                    GameApp.playMenuSound();
                    curr.setState( 4 );
                    return;
                }
                break;
            case 4:
                // The leg ends when player1's gameState reaches 5, and the result state is entered
                // in the same frame.
                curr.player1.update( delta );
                if ( curr.player1.gameState == 5 ) {
                    curr.setState( 5 );
                    return;
                }
                break;
            case 5:
                // Handle input to continue.
                if ( DisplayUtil.isKeyPressed( 16 ) || DisplayUtil.isKeyPressed( 2048 ) ) {
                    // Without created players the result screen ignores the key and stays.
                    if ( curr.playersCreated ) {
                        if ( !curr.player1.isComputerTurn() && curr.roundFlag == 0 ) {
                            GameApp.playMenuSound();
                        }
                        GameApp.returnToMainMenu();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws s centred on x with its top at y. When box is set it first fills a bg rectangle
     * slightly wider than the text, then outlines it in black starting one pixel higher.
     */
    public static void drawLabel( final Graphics g, final Font font, final String s, final int x, final int y, final boolean box, final int bg ) {
        final short w = font.stringWidth( s );
        // The left edge is x minus half the text width; x 60 and width 20 put the text at 50.
        final int ox = ( x - ( w >> 1 ) );

        if ( box ) {
            final short h = font.getHeight();
            g.setColor( bg );
            g.fillRect( ox - 1, y, w + 3, h );
            g.setColor( 0 );
            g.drawRect( ox - 1, y - 1, w + 2, h );
        }
        font.drawString( g, s, (short)ox, (short)y, GameScreen.screenClip );
    }

    // Draws the text centred horizontally on the screen.
    public static void drawCenteredText( final Graphics g, final Font font, final String s, final int x, final int y ) {
        final short w = font.stringWidth( s );

        font.drawString( g, s, (short)( ( DisplayUtil.width - w ) >> 1 ), (short)y, GameScreen.screenClip );
    }

    /**
     * Rebuilds the shared message box for val: full width, from one body line below the top to one
     * body line above the bottom, with line spacing four pixels less than the font height. paint
     * calls it on every frame that shows the box.
     */
    private static void setMessage( final String val ) {
        messageBox.text.clear();
        messageBox.text.addText( GameFonts.bodyFont, val );
        messageBox.text.layout();
        messageBox.text.align = 3;
        messageBox.bounds.width = (short)DisplayUtil.width;
        messageBox.bounds.height = (short)( DisplayUtil.height - ( GameFonts.bodyFont.getHeight() << 1 ) );
        messageBox.bounds.x = 0;
        messageBox.bounds.y = GameFonts.bodyFont.getHeight();
        messageBox.text.lineSpacing = GameFonts.bodyFont.getHeight() - 4;

        // The text is cleared and added again after the spacing change, then the whole box is laid
        // out.
        messageBox.text.clear();
        messageBox.text.addText( GameFonts.bodyFont, val );
        messageBox.layout();

        return;
    }

    /**
     * The gradient covers all but the bottom 14 pixels, then the box is painted on top.
     */
    private static void drawMessageBox( final Graphics g ) {
        GraphicsUtil.fillGradient( g, 0, 0, DisplayUtil.width, DisplayUtil.height - 14, 12657443, 6422528, 0 );
        messageBox.paint( g );
    }

    /**
     * Tiles one frame of img over the area, clipped to it. The counts are one more than the
     * whole-tile quotient, so a partial tile covers the right and bottom edges. Example: width 100
     * with 30-pixel tiles draws 4 columns covering 120 pixels, and the clip trims the last 20.
     */
    public static void drawTiled( final Graphics g, final Sprite img, final int frame, final int x, final int y, final int width, final int height ) {
        DisplayUtil.pushClipArea( x, y, width, height );

        final int xEnd = width / img.getWidth( frame ) + 1;
        final int yEnd = height / img.getHeight( frame ) + 1;

        for ( int j = 0; j < yEnd; j++ ) {
            for ( int k = 0; k < xEnd; k++ ) {
                img.paint( g, frame, x + ( k * img.getWidth( frame ) ), y + ( j * img.getHeight( frame ) ) );
            }
        }

        DisplayUtil.popClip();
    }

    /**
     * Draws the match view in layers: the header with PAUSED or the banner, the game area painted
     * by curr, the divider to its right, the bottom bar, and finally player1's overlay.
     * updateLayout runs first unless paused, so a paused view keeps the last layout.
     */
    private void paintMatch( final Graphics g, final BaseDarts curr ) {
        if ( !paused ) {
            updateLayout();
        }

        // Header - background.
        DisplayUtil.pushClip( boardRect );
        drawTiled( g, headerBackground, 0, 0, 0, DisplayUtil.width, headerBackground.getHeight( 0 ) );
        if ( paused ) {
            final String s = paused ? "PAUSED" : "ZOOMED OUT";
            MainMenuScreen.hudFont.stringWidth( s );
            final int x = DisplayUtil.width - MainMenuScreen.hudFont.stringWidth( s ) >> 1;
            final int y = headerBackground.getHeight( 0 ) - MainMenuScreen.hudFont.getHeight() >> 1;
            MainMenuScreen.hudFont.drawString( g, s, x, y, GameScreen.screenClip );
        } else if ( hasText() ) {
            final int y = headerBackground.getHeight( 0 ) - MainMenuScreen.hudFont.getHeight() >> 1;
            // Banner progress as a fixed-point fraction of its duration; halfway from textStart to
            // textEnd gives 0.5.
            final int progress = FixedMath.divide( time - GameScreen.textStart, GameScreen.textEnd - GameScreen.textStart );

            if ( textMode == 0 ) {
                // Scroll from the right edge until the text has left the screen.
                final short wd = MainMenuScreen.hudFont.stringWidth( pendingText );
                // Marquee x slides from the right edge to minus the text width. With width 176 and
                // text width 80, progress 0.5 gives 176 + 0.5 * (-256) = 48.
                final int start = DisplayUtil.width << 16;
                final int end = -wd << 16;
                final int pos = start + FixedMath.mulSigned( progress, end - start );
                final int xPos = pos < 0 ? -( -pos >> 16 ) : pos >> 16;
                MainMenuScreen.hudFont.drawString( g, pendingText, xPos, y, GameScreen.screenClip );
            } else {
                final int scaled = FixedMath.mulSigned( lineCount << 16, progress );
                int idx;
                if ( textMode == 1 && ( idx = scaled < 0 ? -( -scaled >> 16 ) : scaled >> 16 ) < lineCount ) {
                    final short wd = MainMenuScreen.hudFont.stringWidth( textLines[ idx ] );
                    if ( MainMenuScreen.arrowFlip ) {
                        final int x = DisplayUtil.width - wd >> 1;
                        MainMenuScreen.hudFont.drawString( g, textLines[ idx ], x, y, GameScreen.screenClip );
                    }
                }
            }

            // The banner clears itself on the first frame after time passes textEnd.
            if ( textEnd < time ) {
                clearText();
            }
        }

        // Applying the display clip to g and setting Sprite.clipSet records that g carries a
        // narrowed clip; later code resets g to a large clip when it sees the flag.
        g.setClip( DisplayUtil.clip.x, DisplayUtil.clip.y, DisplayUtil.clip.width, DisplayUtil.clip.height );
        Sprite.clipSet = true;

        g.setColor( 14540253 );
        g.drawLine( boardRect.x, boardRect.y + boardRect.height - 1, boardRect.x + boardRect.width, boardRect.y + boardRect.height - 1 );
        g.setColor( 0 );
        g.drawLine( boardRect.x, boardRect.y + boardRect.height - 2, boardRect.x + boardRect.width, boardRect.y + boardRect.height - 2 );

        DisplayUtil.popClip();

        // Game area.
        DisplayUtil.pushClip( scoreRect );
        // curr paints centred in the game area, two pixels above its middle; curr is player0 in
        // state 3 and player1 in the other match states.
        curr.paintHeader( g, scoreRect.x + ( scoreRect.width / 2 ), scoreRect.y + ( scoreRect.height / 2 ) - 2 );
        DisplayUtil.popClip();

        // Vertical divider line.
        DisplayUtil.pushClip( markerRect );
        g.setClip( DisplayUtil.clip.x, DisplayUtil.clip.y, DisplayUtil.clip.width, DisplayUtil.clip.height );
        Sprite.clipSet = true;

        // The double black divider is drawn only when the right-hand area starts after the left
        // edge.
        if ( markerRect.x > 0 ) {
            g.setColor( 0 );
            g.drawLine( markerRect.x, markerRect.y, markerRect.x, markerRect.y + markerRect.height );
            g.drawLine( markerRect.x + 1, markerRect.y, markerRect.x + 1, markerRect.y + markerRect.height );
        }

        DisplayUtil.popClip();
        if ( Sprite.clipSet ) {
            g.setClip( 0, 0, DisplayUtil.width << 1, DisplayUtil.height << 1 );
            Sprite.clipSet = false;
        }

        DisplayUtil.pushClip( highlightRect );
        g.setColor( 2621440 );
        // Twice the bar height is filled; the pushed clip limits the fill to the bar.
        g.fillRect( highlightRect.x, highlightRect.y, highlightRect.width, highlightRect.height << 1 );

        g.setClip( DisplayUtil.clip.x, DisplayUtil.clip.y, DisplayUtil.clip.width, DisplayUtil.clip.height );
        Sprite.clipSet = true;
        g.setColor( 14540253 );
        g.drawLine( highlightRect.x, highlightRect.y, highlightRect.x + highlightRect.width, highlightRect.y );
        g.setColor( 0 );
        g.drawLine( highlightRect.x, highlightRect.y + 1, highlightRect.x + highlightRect.width, highlightRect.y + 1 );

        DisplayUtil.popClip();

        // The overlay always comes from player1, even while player0 runs the bull-off.
        player1.paintOverlay( g );

        return;
    }

    /**
     * Fills r with a vertical colour blend, one row per pixel, then draws white lines along its
     * top and bottom edges. Any narrowed clip is reset first.
     */
    private static void drawBar( final Graphics g, final Rect r ) {
        if ( Sprite.clipSet ) {
            g.setClip( 0, 0, DisplayUtil.width << 1, DisplayUtil.height << 1 );
            Sprite.clipSet = false;
        }

        // mult is 1/height, so row i blends at i/height; a 4-row bar uses 0, 0.25, 0.5 and 0.75.
        final int mult = FixedMath.divide( 65536, r.height << 16 );
        for ( int i = 0; i < r.height; i++ ) {
            g.setColor( GraphicsUtil.blendColor( FixedMath.mulSigned( i << 16, mult ), 4194304, 11411488 ) );
            g.fillRect( r.x, r.y + i, r.width, 1 );
        }

        g.setColor( 16777215 );
        g.drawLine( r.x, r.y, r.x + r.width, r.y );
        g.drawLine( r.x, r.y + r.height, r.x + r.width, r.y + r.height );

        return;
    }

    /**
     * Fills and outlines a w by h cell, then centres value in it with the body font.
     */
    private static void drawButton( final Graphics g, final String value, final int x, final int y, final int w, final int h, final int bg, final int fg ) {
        final short sw = GameFonts.bodyFont.stringWidth( value );
        final short sh = GameFonts.bodyFont.getHeight();

        g.setColor( bg );
        g.fillRect( x, y, w, h );
        g.setColor( fg );
        g.drawRect( x, y, w, h );
        GameFonts.bodyFont.drawString( g, value, (short)( x + ( w / 2 ) ) - ( sw / 2 ), (short)( y + ( h / 2 ) )
                - ( sh / 2 ), GameScreen.screenClip );

        return;
    }

    /**
     * Draws the four-column knockout bracket and the sliding highlight of playerOrder[0]'s name.
     * Each call may slide the bracket left one pixel, records where the player's cell is for the
     * current roundNumber, and advances the highlight one pixel-step, playing the menu sound at
     * each phase change.
     */
    private static void paintBracket( final Graphics g ) {
        int counter = 0;
        int lineYStart;
        // The vertical connector runs from the first round-1 cell's middle to the last one's; the
        // loop grows lineYEnd.
        int lineYEnd = lineYStart = 2 + ( cellHeight >> 1 );

        final String playerName = "" + surnames[ GameScreen.playerOrder[ 0 ] ];

        // Slide the bracket left as the tournament progresses.
        if ( roundNumber <= 0 ) {
            scrollOffset = 0;
        } else if ( ( roundNumber == 1 || roundNumber == 2 ) && scrollOffset < ( cellWidth + columnGap ) * roundNumber ) {
            scrollOffset++;
            scrollTargetX = DisplayUtil.scaleX( 8 ) + ( cellWidth + columnGap ) - scrollOffset;
        }

        // Every column's x derives from this value, so the slide moves the whole bracket.
        int x = DisplayUtil.scaleX( 8 ) - scrollOffset;

        // Round 1.
        for ( int i = 0; i < rowCount; i++ ) {
            // Round-1 cells start 2 pixels from the top and step by cellHeight + rowGap, without
            // topMargin.
            drawButton( g, "" + surnames[ round1Slots[ i ] ], (short)x, 2 + ( cellHeight + rowGap ) * i, cellWidth, cellHeight, 0, 16777215 );

            g.setColor( 16777215 );
            g.drawLine( x + cellWidth, 2 + ( cellHeight + rowGap ) * i + lineOffset, x + cellWidth + connectorLength, 2 + ( cellHeight + rowGap ) * i + lineOffset );

            // Before any round is won, the highlight's start and target are both the player's
            // round-1 cell.
            if ( roundNumber == 0 && round1Slots[ counter ] == GameScreen.playerOrder[ 0 ] ) {
                scrollTargetX = x;
                scrollTargetY = 2 + ( cellHeight + rowGap ) * i;
                targetX = scrollTargetX;
                targetY = scrollTargetY;
            }

            if ( i < rowCount - 1 ) {
                lineYEnd += cellHeight + rowGap;
            }
            counter++;
        }

        counter = 0;

        // Connecting line.
        g.setColor( 6710886 );
        g.drawLine( x + cellWidth + connectorLength, lineYStart, x + cellWidth + connectorLength, lineYEnd );

        // Round 2.
        x += cellWidth + columnGap;
        // Centres each round-2 cell on a pair of round-1 cells. With cellHeight 28 and rowGap 8
        // the pair spans 64, so the offset is 32 - 14 = 18 below topMargin.
        final int round2Top = topMargin + ( ( ( cellHeight << 1 ) + rowGap >> 1 ) - ( cellHeight >> 1 ) );
        lineYEnd = lineYStart = round2Top + ( cellHeight >> 1 );
        for ( int i = 0; i < 4; i++ ) {
            String pn = "?";
            if ( round2Slots[ i ] >= 0 ) {
                pn = "" + surnames[ round2Slots[ i ] ];
            }

            g.setColor( 16777215 );
            // Shift binds looser than plus, so the step is 2 * (cellHeight + rowGap): round-2
            // cells are twice as far apart as round-1 cells.
            g.drawLine( x, round2Top + ( cellHeight + rowGap << 1 ) * i + lineOffset, x - connectorLength, round2Top + ( cellHeight + rowGap << 1 ) * i + lineOffset );
            g.drawLine( x + cellWidth, round2Top + ( cellHeight + rowGap << 1 ) * i + lineOffset, x + cellWidth + connectorLength, round2Top + ( cellHeight + rowGap << 1 ) * i + lineOffset );

            if ( i < 3 ) {
                lineYEnd += cellHeight + rowGap << 1;
            }

            drawButton( g, pn, (short)x, (short)round2Top + ( cellHeight + rowGap << 1 ) * i, cellWidth, cellHeight, 0, 16777215 );

            // When roundNumber is 1, the highlight's target becomes the player's round-2 cell.
            if ( roundNumber == 1 && round2Slots[ counter ] == GameScreen.playerOrder[ 0 ] ) {
                targetX = scrollTargetX;
                targetY = scrollTargetY;
                targetX = x;
                targetY = round2Top + ( cellHeight + rowGap << 1 ) * i;
            }
            counter++;
        }

        g.setColor( 6710886 );
        g.drawLine( x + cellWidth + connectorLength, lineYStart, x + cellWidth + connectorLength, lineYEnd );

        counter = 0;

        // Round 3.
        x += cellWidth + columnGap;
        // Round-3 cells centre on four round-1 cells (four heights and three gaps) and are spaced
        // 4 * (cellHeight + rowGap) apart.
        final int round3Top = topMargin + ( ( ( cellHeight << 2 ) + rowGap * 3 >> 1 ) - ( cellHeight >> 1 ) );
        lineYEnd = lineYStart = round3Top + ( cellHeight >> 1 );
        for ( int i = 0; i < 2; i++ ) {
            String pn = "?";
            if ( round3Slots[ i ] >= 0 ) {
                pn = "" + surnames[ round3Slots[ i ] ];
            }

            g.setColor( 16777215 );
            g.drawLine( x, round3Top + ( cellHeight + rowGap << 2 ) * i + lineOffset, x - connectorLength, round3Top + ( cellHeight + rowGap << 2 ) * i + lineOffset );
            g.drawLine( x + cellWidth, round3Top + ( cellHeight + rowGap << 2 ) * i + lineOffset, x + cellWidth + connectorLength, round3Top + ( cellHeight + rowGap << 2 ) * i + lineOffset );

            if ( i <= 0 ) {
                lineYEnd += cellHeight + rowGap << 2;
            }

            drawButton( g, pn, (short)x, (short)round3Top + ( cellHeight + rowGap << 2 ) * i, cellWidth, cellHeight, 0, 16777215 );

            // When roundNumber is 2, the highlight's target becomes the player's round-3 cell.
            if ( roundNumber == 2 && counter < 2 && round3Slots[ counter ] == GameScreen.playerOrder[ 0 ] ) {
                targetX = x;
                targetY = round3Top + ( cellHeight + rowGap << 2 ) * i;
            }
            counter++;
        }

        g.setColor( 6710886 );
        g.drawLine( x + cellWidth + connectorLength, lineYStart, x + cellWidth + connectorLength, lineYEnd );

        // Final.
        x += cellWidth + columnGap;
        // The final cell sits at topMargin + cellHeight + (cellHeight + rowGap) * 3 for 8 rows.
        final int finalTop = topMargin + cellHeight + ( cellHeight + rowGap ) * ( rowCount / 2 - 1 );
        for ( int i = 0; i <= 0; i++ ) {
            final String pn = "?";
            g.setColor( 16777215 );
            g.drawLine( x, finalTop + ( cellHeight + rowGap ) * i + lineOffset, x - connectorLength, finalTop + ( cellHeight + rowGap ) * i + lineOffset );
            drawButton( g, pn, (short)x, (short)finalTop + ( cellHeight + rowGap ) * i, cellWidth, cellHeight, 0, 16777215 );
        }

        // On the first call the highlight starts at its recorded position. Only rounds 1 and 2
        // start an animation, and round 1 begins one column further left.
        if ( scrollPhase == -1 ) {
            scrollX = scrollTargetX;
            scrollY = scrollTargetY;
            lastScroll = scrollOffset;

            if ( roundNumber == 1 || roundNumber == 2 ) {
                scrollPhase++;
                if ( roundNumber == 1 ) {
                    scrollX -= cellWidth + columnGap;
                }

                GameApp.playMenuSound();
            }
        }

        // Animate the highlight towards the player's new slot.
        if ( scrollPhase == 0 ) {                                     // horizontal, half way.
            // Phase 0 moves right one pixel per frame until halfway between the start and target
            // x; a start of 8 and a target of 108 stop at 58.
            if ( scrollX < scrollTargetX + ( targetX - scrollTargetX >> 1 ) ) {
                scrollX++;
            } else {
                scrollPhase++;
                GameApp.playMenuSound();
            }
        } else if ( scrollPhase == 1 ) {                              // vertical next.
            // Phase 1 steps y one pixel toward targetY, in either direction.
            if ( scrollY < targetY ) {
                scrollY++;
            } else if ( scrollY > targetY ) {
                scrollY--;
            } else {
                scrollPhase++;
                GameApp.playMenuSound();
            }
        } else if ( scrollPhase == 2 ) {                              // horizontal, the rest.
            if ( scrollX < targetX ) {
                scrollX++;
            } else {
                scrollPhase = 3;
                GameApp.playMenuSound();
            }
        }

        // The highlighted name is drawn at a fixed left x and moves only vertically with scrollY,
        // in its own colours over the bracket.
        drawButton( g, playerName, DisplayUtil.scaleX( 8 ), (short)scrollY, cellWidth, cellHeight, 4473924, 14540032 );

        return;
    }

    // Draws a prompt that slides in from the left, pauses, then slides out to the right.
    private static void drawWobblyText( final Graphics g, final int t, final String s ) {
        // Moves s across the screen on a repeating cycle: it slides in to the centre, holds,
        // slides out to the right, then stays off screen for the rest of the cycle.
        final short w = GameFonts.promptFont.stringWidth( s );

        final int slideInStart = FixedMath.parseFixed( "0.0" );
        final int slideInEnd = FixedMath.parseFixed( "0.1" );
        final int slideInSpan = slideInEnd - slideInStart;
        final int slideOutStart = FixedMath.parseFixed( "0.4" );
        final int slideOutEnd = FixedMath.parseFixed( "0.5" );
        final int slideOutSpan = slideOutEnd - slideOutStart;

        // Position within the repeating cycle.
        final int scaledTime = FixedMath.mulSigned( t, 6553 );
        // The low 16 bits of the scaled time are the position within the cycle, as a fraction from
        // 0 to 1.
        final int cycle = scaledTime < 0 ? -scaledTime & 0xffff : scaledTime & 0xffff;
        int progress;

        // progress runs from 0 to 0.5 over cycle 0..0.1 and holds 0.5 until 0.4. It then rises
        // from 0.5 at 0.4 to 1.0 at 0.5 and keeps rising after that.
        if ( cycle <= slideInEnd ) {
            progress = FixedMath.mulSigned( FixedMath.divide( cycle - slideInStart, slideInSpan ), 32768 );
        } else if ( cycle < slideOutStart ) {
            progress = 32768;
        } else {
            progress = FixedMath.mulSigned( FixedMath.divide( cycle - slideOutStart, slideOutSpan ), 32768 ) + 32768;
        }

        final int travel = FixedMath.mulSigned( progress, ( DisplayUtil.width + w ) << 16 );
        // x = progress * (width + w) - w, so progress 0 gives -w (just off the left edge), 0.5
        // gives (width - w)/2 (centred) and 1.0 gives width (off the right edge). With width 176
        // and w 80 these are -80, 48 and 176.
        final int xPos = ( travel < 0 ? -( -travel >> 16 ) : travel >> 16 ) - w;

        // The y position depends on the game screen's state: the top row for states 2 and 7, a
        // separate position for state 8, and 16 pixels down otherwise.
        if ( GameApp.gameScreen.state != 2 && GameApp.gameScreen.state != 7 ) {
            if ( GameApp.gameScreen.state != 8 ) {
                GameFonts.promptFont.drawString( g, s, (short)xPos, 16, screenClip );
                return;
            }
            GameFonts.promptFont.drawString( g, s, (short)xPos,
                    (short)( ( DisplayUtil.height - ( (Sprite)null ).getHeight( 0 ) >> 1 ) + ( (Sprite)null ).getHeight( 0 ) ), screenClip );
            return;
        }
        GameFonts.promptFont.drawString( g, s, (short)xPos, 0, screenClip );
    }

    /**
     * Draws the current state's view, then any open popup, then the soft-key bar. While the
     * application is paused the screen is only cleared to black before the soft-key bar.
     */
    public final void paint( final Graphics g ) {
        if ( Application.paused ) {
            // Clear the entire screen.
            g.setColor( 0 );
            g.fillRect( 0, 0, DisplayUtil.width, DisplayUtil.height );
        } else {
            final GameScreen screen = this;

            switch ( screen.state ) {
                // State 2: board backdrop and set number, then a commentary message chosen from
                // seat 0 and seat 1 leg scores, then the continue prompt.
                case 2:
                    paintBackground( g, DisplayUtil.width - dartboardImage.getWidth( ( dartboardImage.frameCount > 1 ) ? 1 : 0 ) >> 1, DisplayUtil.scaleY( 20 ) );

                    drawCenteredText( g, GameFonts.titleFont, "SET : " + ( setNumber + 1 ), 0, DisplayUtil.scaleY( 20 ) - GameFonts.titleFont.getHeight() );

                    // Opening commentary when both scores are 0, tied commentary when equal,
                    // otherwise behind or ahead. Example: scores 1 and 2 pick the behind line
                    // prefixed by seat 0's nickname.
                    if ( legScores[ 0 ] == legScores[ 1 ] ) {
                        if ( legScores[ 0 ] == 0 ) {
                            setMessage( commentaryOpening[ 0 ] );
                            drawMessageBox( g );
                        } else {
                            setMessage( commentaryTied[ 0 ] );
                            drawMessageBox( g );
                        }
                    } else if ( legScores[ 0 ] < legScores[ 1 ] ) {
                        setMessage( nicknames[ GameScreen.playerOrder[ 0 ] ] + " " + commentaryBehind[ 0 ] );
                        drawMessageBox( g );
                    } else {
                        setMessage( nicknames[ GameScreen.playerOrder[ 0 ] ] + " " + commentaryAhead[ 0 ] );
                        drawMessageBox( g );
                    }

                    // Prompt animation time is offset by continueDelay, the same threshold that
                    // gates the prompt.
                    if ( elapsed > continueDelay ) {
                        GameScreen.drawWobblyText( g, time - continueDelay, "PRESS 5 TO CONTINUE" );
                    }
                    break;
                case 3:
                    screen.paintMatch( g, screen.player0 );
                    // Phase 2 is the wait after the bull-off; any narrowed clip is reset so the
                    // prompt can draw across the whole screen.
                    if ( phase == 2 ) {
                        if ( Sprite.clipSet ) {
                            g.setClip( 0, 0, DisplayUtil.width << 1, DisplayUtil.height << 1 );
                            Sprite.clipSet = false;
                        }

                        GameScreen.drawWobblyText( g, time, "PRESS 5 TO CONTINUE" );
                    }
                    break;
                case 4:
                    screen.paintMatch( g, screen.player1 );
                    break;
                case 5:
                    screen.paintMatch( g, screen.player1 );
                    if ( elapsed > continueDelay ) {
                        if ( Sprite.clipSet ) {
                            g.setClip( 0, 0, DisplayUtil.width << 1, DisplayUtil.height << 1 );
                            Sprite.clipSet = false;
                        }
                        GameScreen.drawWobblyText( g, time - continueDelay, "PRESS 5 TO CONTINUE" );
                    }
                    break;
                case 6:
                    screen.paintMatch( g, screen.player1 );
                    break;
                case 7:
                    g.setColor( 0 );
                    g.fillRect( 0, 0, DisplayUtil.width, DisplayUtil.height );

                    // The image is loaded on the first frame and drawn from the next frame on.
                    if ( screen.menuBackground == null ) {
                        screen.menuBackground = ResourceSet.loadImage( "/menu_bg.png" );
                    } else {
                        g.drawImage( screen.menuBackground, 0, 0, 20 );
                    }

                    // State 7, round result. roundFlag 0 means the player advanced: legsToWin[0] -
                    // roundNumber picks the round message, and once roundNumber reaches
                    // legsToWin[0] the tournament-end messages follow.
                    if ( screen.roundFlag == 0 ) {
                        if ( roundNumber < legsToWin[ 0 ] ) {
                            paintBackground( g, DisplayUtil.width - dartboardImage.getWidth( ( dartboardImage.frameCount > 1 ) ? 1 : 0 ) >> 1, DisplayUtil.scaleY( 20 ) );
                            // With legsToWin 3: roundNumber 0 gives c 3 (quarter-final text), 1
                            // gives 2 (semi-final text) and 2 gives 1 (final text).
                            final int c = legsToWin[ 0 ] - roundNumber;
                            if ( c <= 1 ) {
                                setMessage( "THERE'S ONLY ONE WORD FOR THAT - MAGIC DARTS! YOU\'RE IN THE FINAL!" );
                                drawMessageBox( g );
                            } else if ( c <= 2 ) {
                                setMessage( "IF YOU HAD TO THROW A KNIFE AT YOUR WIFE IN THE CIRCUS, YOU\'D WANT TO THROW IT LIKE THAT. YOU GO ON TO THE SEMI FINALS!" );
                                drawMessageBox( g );
                            } else if ( c <= 3 ) {
                                setMessage( "THAT\'S QUALITY WITH A CAPITAL \'K\'! YOU GO IN TO THE QUARTER FINALS!" );
                                drawMessageBox( g );
                            } else {
                                setMessage( "WELL DONE! YOU GO ON TO THE NEXT ROUND!" );
                                drawMessageBox( g );
                            }
                        } else {
                            // With a negative continueDelay the raw elapsed is compared instead of
                            // a ratio. The closing message shows while that value is under 32768,
                            // and the winner message after that.
                            if ( ( screen.continueDelay < 0 ? screen.elapsed : FixedMath.divide( screen.elapsed, screen.continueDelay ) ) < 32768 ) {
                                paintBackground( g, DisplayUtil.width - dartboardImage.getWidth( ( dartboardImage.frameCount > 1 ) ? 1 : 0 ) >> 1, DisplayUtil.scaleY( 20 ) );
                                setMessage( "I THINK WE ALL HAVE TO AGREE THAT WAS A SENSATIONAL END TO A GREAT TOURNAMENT!" );
                                drawMessageBox( g );
                            } else {
                                final String playerName = forenames[ GameScreen.playerOrder[ 0 ] ] + " " + surnames[ GameScreen.playerOrder[ 0 ] ];
                                final String drawnString = playerName.toUpperCase();
                                setMessage( "AND NOW LET'S HEAR IT FOR OUR WINNER OF THE " + tournamentTitles[ 0 ] + ", " + drawnString + "!" );
                                drawMessageBox( g );
                            }
                        }
                    } else {
                        // Any nonzero roundFlag reports the player as knocked out.
                        paintBackground( g, DisplayUtil.width - dartboardImage.getWidth( ( dartboardImage.frameCount > 1 ) ? 1 : 0 ) >> 1, DisplayUtil.scaleY( 20 ) );
                        final String playerName = forenames[ GameScreen.playerOrder[ 0 ] ] + " " + surnames[ GameScreen.playerOrder[ 0 ] ];
                        final String drawnString = playerName.toUpperCase();
                        setMessage( "AND IN A SURPRISE RESULT, " + drawnString + " HAS BEEN KNOCKED OUT OF THE " + tournamentTitles[ 0 ] + "!" );
                        drawMessageBox( g );
                    }

                    if ( screen.elapsed > screen.continueDelay ) {
                        if ( Sprite.clipSet ) {
                            g.setClip( 0, 0, DisplayUtil.width << 1, DisplayUtil.height << 1 );
                            Sprite.clipSet = false;
                        }

                        GameScreen.drawWobblyText( g, GameScreen.time - screen.continueDelay, "PRESS 5 TO CONTINUE" );
                    }
                    break;
                case 8: {
                    // Tournament results banner.
                    g.setColor( 0 );
                    g.fillRect( 0, 0, DisplayUtil.width, DisplayUtil.height );

                    // The results banner sets roundNumber to 0 on every frame, so paintBracket
                    // later starts from round 0 with no slide.
                    roundNumber = 0;

                    if ( screen.menuBackground == null ) {
                        screen.menuBackground = ResourceSet.loadImage( "/menu_bg.png" );
                    } else {
                        g.drawImage( screen.menuBackground, 0, 0, 20 );
                    }

                    // During the first stretch of elapsed the title and winner lines are shown;
                    // after it, the unlock or congratulations text.
                    if ( screen.elapsed < 327680 ) {
                        final int y = DisplayUtil.height - ( (Sprite)null ).getHeight( 0 ) - GameFonts.titleFont.getHeight() * 3 >> 1;
                        final String shortVal = GameScreen.tournamentShortTitles[ 0 ];
                        // A short title too wide for the screen is split at its first space onto
                        // two lines.
                        if ( GameFonts.titleFont.stringWidth( shortVal ) > DisplayUtil.width ) {
                            final int sep = shortVal.indexOf( ' ' );
                            GameScreen.drawCenteredText( g, GameFonts.titleFont, shortVal.substring( 0, sep ), 0, y - GameFonts.titleFont.getHeight() );
                            GameScreen.drawCenteredText( g, GameFonts.titleFont, shortVal.substring( sep + 1, shortVal.length() ), 0, y );
                        } else {
                            GameScreen.drawCenteredText( g, GameFonts.titleFont, GameScreen.tournamentShortTitles[ 0 ], 0, y );
                        }

                        String suffix = GameScreen.tournamentSuffixes[ 0 ];
                        String trophyString = "WINNER!";
                        if ( "WINNER!".compareTo( "VAINQUEUR !" ) == 0 ) {
                            suffix = "VAINQUEUR DU";
                            trophyString = GameScreen.tournamentSuffixes[ 0 ] + " !";
                        }

                        GameScreen.drawCenteredText( g, GameFonts.promptFont, suffix, 0, y + GameFonts.titleFont.getHeight() );
                        GameScreen.drawCenteredText( g, GameFonts.promptFont, trophyString, 0, y + ( GameFonts.titleFont.getHeight() << 1 ) );
                    } else {
                        final Font fnt = GameFonts.promptFont;

                        // While game 1 is still locked, the text names the tournament at index 1.
                        if ( !MainMenuScreen.isGameUnlocked( 1 ) ) {
                            GameScreen.drawCenteredText( g, fnt, "YOU HAVE UNLOCKED THE", 0, 18 );
                            GameScreen.drawCenteredText( g, fnt, tournamentShortTitles[ 1 ], 0, 18 + ( fnt.getHeight() << 1 ) );
                            GameScreen.drawCenteredText( g, fnt, tournamentSuffixes[ 1 ], 0, 18 + fnt.getHeight() * 3 );
                        } else {
                            GameScreen.drawCenteredText( g, fnt, "CONGRATULATIONS!", 0, 18 );
                        }

                        ( (Sprite)null ).paint( g, 0, DisplayUtil.width - ( (Sprite)null ).getWidth( 0 ) >> 1,
                                DisplayUtil.height - ( (Sprite)null ).getHeight( 0 ) >> 1 );
                    }

                    if ( screen.elapsed > screen.continueDelay ) {
                        if ( Sprite.clipSet ) {
                            g.setClip( 0, 0, DisplayUtil.width << 1, DisplayUtil.height << 1 );
                            Sprite.clipSet = false;
                        }
                        GameScreen.drawWobblyText( g, GameScreen.time - screen.continueDelay, "PRESS 5 TO CONTINUE" );
                    }
                    break;
                }
                case 9: {
                    // Tournament bracket.
                    g.setColor( 0 );
                    g.fillRect( 0, 0, DisplayUtil.width, DisplayUtil.height );

                    if ( screen.menuBackground == null ) {
                        screen.menuBackground = ResourceSet.loadImage( "/menu_bg.png" );
                    } else {
                        g.drawImage( screen.menuBackground, 0, 0, 20 );
                    }

                    // The continue prompt appears only when no highlight animation is running,
                    // that is when scrollPhase is -1 or 3.
                    paintBracket( g );
                    if ( scrollPhase != 3 && scrollPhase != -1 ) {
                        break;
                    }

                    // Sliding prompt on a black box.
                    final int t = GameScreen.time - screen.continueDelay;
                    final String s = "PRESS 5 TO CONTINUE";
                    final short w = GameFonts.promptFont.stringWidth( s );
                    final int slideInStart = FixedMath.parseFixed( "0.0" );
                    final int slideInEnd = FixedMath.parseFixed( "0.1" );
                    final int slideInSpan = slideInEnd - slideInStart;
                    final int slideOutStart = FixedMath.parseFixed( "0.4" );
                    final int slideOutEnd = FixedMath.parseFixed( "0.5" );
                    final int slideOutSpan = slideOutEnd - slideOutStart;
                    // Uses the same cycle and x path as drawWobblyText, but first fills a black
                    // box one pixel wider on each side behind the prompt so it shows over the
                    // bracket.
                    final int scaledTime = FixedMath.mulSigned( t, 6553 );
                    final int cycle = scaledTime < 0 ? -scaledTime & 0xffff : scaledTime & 0xffff;
                    int progress;
                    if ( cycle <= slideInEnd ) {
                        progress = FixedMath.mulSigned( FixedMath.divide( cycle - slideInStart, slideInSpan ), 32768 );
                    } else if ( cycle < slideOutStart ) {
                        progress = 32768;
                    } else {
                        progress = FixedMath.mulSigned( FixedMath.divide( cycle - slideOutStart, slideOutSpan ), 32768 ) + 32768;
                    }
                    final int travel = FixedMath.mulSigned( progress, ( DisplayUtil.width + w ) << 16 );
                    final int xPos = ( travel < 0 ? -( -travel >> 16 ) : travel >> 16 ) - w;
                    final short h = GameFonts.promptFont.getHeight();
                    g.setColor( 0 );
                    if ( GameApp.gameScreen.state == 9 ) {
                        g.fillRect( xPos - 1, 0, w + 2, h );
                        GameFonts.promptFont.drawString( g, s, (short)xPos, 0, screenClip );
                        break;
                    }
                    g.fillRect( xPos - 1, 16, w + 2, h );
                    GameFonts.promptFont.drawString( g, s, (short)xPos, 16, screenClip );
                    break;
                }
                default:
                    break;
            }

            // Draw the pause menu last.
            if ( paused ) {
                // The open popup is drawn last so it covers the view: gradient bar, animation
                // step, aim reticle, then the menu itself.
                if ( cheatMenuOpen ) {
                    drawBar( g, cheatMenu.bounds );
                    cheatMenu.animate();
                    MainMenuScreen.drawAimReticle( g, cheatMenu );
                    cheatMenu.paint( g );
                } else if ( restartMenuOpen ) {
                    GameScreen.drawBar( g, GameScreen.restartMenu.bounds );
                    GameScreen.restartMenu.animate();
                    MainMenuScreen.drawAimReticle( g, GameScreen.restartMenu );
                    GameScreen.restartMenu.paint( g );
                } else if ( quitMenuOpen ) {
                    drawBar( g, GameScreen.quitMenu.bounds );
                    GameScreen.quitMenu.animate();
                    MainMenuScreen.drawAimReticle( g, GameScreen.quitMenu );
                    GameScreen.quitMenu.paint( g );
                } else {
                    drawBar( g, GameScreen.mainMenu.bounds );
                    GameScreen.mainMenu.animate();
                    MainMenuScreen.drawAimReticle( g, GameScreen.mainMenu );
                    GameScreen.mainMenu.paint( g );
                }
            }
        }

        // Soft key bar on top of everything else.
        final int y = DisplayUtil.height - 12;

        // The 12-pixel bar at the bottom is drawn in every state, including over the black screen
        // shown while the application is paused.
        g.setColor( 9175040 );
        g.fillRect( 0, y, DisplayUtil.width, 12 );

        // Soft-key labels follow the same gating as the pause key: none in states 0, 1 and 9 or
        // while maxScoreFlag is set. Paused shows SELECT; otherwise MENU, plus BACK while the
        // active object is aiming and isHumanTurn is false.
        if ( state != 0 && state != 1 && !player1.maxScoreFlag && state != 9 ) {
            if ( paused ) {
                GameFonts.drawSoftKey( g, 0, "SELECT", y, 12, 0, 0 );
                return;
            }
            if ( GameScreen.phase == 1 ) {
                GameFonts.drawSoftKey( g, 0, "MENU", y, 12, 0, 0 );
                if ( !player0.isHumanTurn() && player0.isAiming() ) {
                    GameFonts.drawSoftKey( g, 1, "BACK", y, 12, 0, 1 );
                    return;
                }
            } else if ( state == 4 && !player1.maxScoreFlag ) {
                GameFonts.drawSoftKey( g, 0, "MENU", y, 12, 0, 0 );
                if ( !player1.isHumanTurn() && player1.isAiming() ) {
                    GameFonts.drawSoftKey( g, 1, "BACK", y, 12, 0, 1 );
                    return;
                }
            } else {
                GameFonts.drawSoftKey( g, 0, "MENU", y, 12, 0, 0 );
            }
        }
    }

    /**
     * Loads the dartboard, then, unless gameIndex is 1, tiles frame 3 of the backing over the
     * screen and draws the board at x, y, using frame 1 when the sprite has more than one frame.
     */
    private void paintBackground( final Graphics g, final int x, final int y ) {
        GameScreen.loadDartboard();

        if ( MainMenuScreen.gameIndex != 1 ) {
            GameScreen.drawTiled( g, GameScreen.dbBacking, 3, 0, 0, DisplayUtil.width, DisplayUtil.height );

            if ( GameScreen.dartboardImage.frameCount > 1 ) {
                GameScreen.dartboardImage.paint( g, 1, x, y );
                return;
            }
            GameScreen.dartboardImage.paint( g, 0, x, y );
        }
    }

    /**
     * Writes the match to out, but only for gameMode 0 to 2. A leading boolean tells loadState
     * whether match data follows. The order of values here must match loadState exactly, ending
     * with player0's and player1's own state.
     */
    protected final void saveState( final DataOutputStream out ) {
        if ( GameScreen.gameMode > 2 ) {
            return;
        }

        try {
            if ( this.hasActiveGame() ) {
                out.writeBoolean( true );

                out.writeInt( state );
                out.writeInt( elapsed );
                out.writeInt( continueDelay );
                out.writeInt( phase );

                // The slot arrays are written at their fixed lengths of 8, 4 and 2, and loadState
                // reads them back with the same lengths.
                for ( int i = 0; i < GameScreen.round1Slots.length; i++ ) {
                    out.writeInt( GameScreen.round1Slots[ i ] );
                }
                for ( int i = 0; i < GameScreen.round2Slots.length; i++ ) {
                    out.writeInt( GameScreen.round2Slots[ i ] );
                }
                for ( int i = 0; i < GameScreen.round3Slots.length; i++ ) {
                    out.writeInt( GameScreen.round3Slots[ i ] );
                }

                // For each of four seats, the playerOrder, legScores and setScores values are
                // interleaved.
                for ( int i = 0; i < 4; i++ ) {
                    out.writeInt( playerOrder[ i ] );
                    out.writeInt( legScores[ i ] );
                    out.writeInt( setScores[ i ] );
                }
                out.writeInt( roundFlag );
                out.writeBoolean( playersCreated );

                out.writeInt( gameMode );
                out.writeInt( GameScreen.roundNumber );
                out.writeInt( GameScreen.setNumber );
                out.writeInt( turnCount );
                out.writeInt( GameScreen.throwCount );

                out.writeInt( selectedPlayer );
                out.writeInt( selectedTarget );
                out.writeInt( scrollX );
                out.writeInt( scrollY );
                out.writeInt( scrollTargetX );
                out.writeInt( scrollTargetY );
                out.writeInt( targetX );
                out.writeInt( targetY );
                out.writeInt( lastScroll );

                player0.saveState( out );
                player1.saveState( out );
                return;
            }
            // No active game.
            out.writeBoolean( false );
            return;
        } catch ( final Exception e ) {
            // A failed write is printed and ignored, leaving whatever was already written in out.
            e.printStackTrace();
            return;
        }
    }

    /**
     * Reads what saveState wrote, in the same order, into this screen's fields. player0 and
     * player1 must already exist, since their loadState is called on the current objects. When the
     * leading boolean is false nothing else is read.
     */
    protected final void loadState( final DataInputStream in ) {
        try {
            final boolean validData = in.readBoolean();
            if ( validData ) {
                state = in.readInt();
                elapsed = in.readInt();
                continueDelay = in.readInt();
                GameScreen.phase = in.readInt();

                for ( int i = 0; i < GameScreen.round1Slots.length; i++ ) {
                    GameScreen.round1Slots[ i ] = in.readInt();
                }
                for ( int i = 0; i < GameScreen.round2Slots.length; i++ ) {
                    GameScreen.round2Slots[ i ] = in.readInt();
                }
                for ( int i = 0; i < GameScreen.round3Slots.length; i++ ) {
                    GameScreen.round3Slots[ i ] = in.readInt();
                }

                for ( int i = 0; i < 4; i++ ) {
                    playerOrder[ i ] = in.readInt();
                    legScores[ i ] = in.readInt();
                    setScores[ i ] = in.readInt();
                }
                roundFlag = in.readInt();
                playersCreated = in.readBoolean();

                gameMode = in.readInt();
                GameScreen.roundNumber = in.readInt();
                GameScreen.setNumber = in.readInt();
                turnCount = in.readInt();
                GameScreen.throwCount = in.readInt();

                selectedPlayer = in.readInt();
                selectedTarget = in.readInt();
                scrollX = in.readInt();
                scrollY = in.readInt();
                scrollTargetX = in.readInt();
                scrollTargetY = in.readInt();
                targetX = in.readInt();
                targetY = in.readInt();
                GameScreen.scrollOffset = in.readInt();

                player0.loadState( in );
                player1.loadState( in );

                // Any banner from before the load is dropped.
                clearText();
            }
            return;
        } catch ( final Exception e ) {
            // Read errors are printed and ignored; fields read before the failure keep their new
            // values.
            e.printStackTrace();
            return;
        }
    }

    /**
     * Reads a column-major binary table: cols and rows as shorts, then a UTF header and a type
     * byte (1 strings, 2 bytes) per column, then each column's rows in turn. It appends one array
     * per column to buffer, so buffer must start empty for its indexes to match the returned
     * headers. Returns null on any error; the stream is closed either way.
     */
    private static String[] readCsv( final String path, final Vector buffer ) {
        int i = 0;
        InputStream in = null;

        try {
            in = Application.instance.getClass().getResourceAsStream( path );
            final DataInputStream data = new DataInputStream( in );

            // Example: cols 2 and rows 3, with headers Score and NumDarts both of type 2, are
            // followed by 3 Score bytes and then 3 NumDarts bytes.
            final short cols = data.readShort();
            final short rows = data.readShort();

            final String[] headers = new String[ cols ];
            final byte[] colTypes = new byte[ cols ];

            // Column headers and types: 1 = strings, 2 = bytes.
            for ( i = 0; i < cols; i++ ) {
                headers[ i ] = data.readUTF();
                colTypes[ i ] = data.readByte();

                // Arrays are allocated in the header pass, so the value pass can fill them by
                // column index.
                switch ( colTypes[ i ] ) {
                    case 1:
                        buffer.addElement( new String[ rows ] );
                        break;

                    case 2:
                        buffer.addElement( new byte[ rows ] );
                        break;

                    default:
                        throw new Exception( "Error - unknown datatype in binary CSV file: " + colTypes[ i ] );
                }
            }

            int j = 0;

            // Column values.
            for ( i = 0; i < cols; i++ ) {
                switch ( colTypes[ i ] ) {
                    case 1: {
                        final String[] tmp = (String[])buffer.elementAt( i );
                        for ( j = 0; j < rows; j++ ) {
                            tmp[ j ] = data.readUTF();
                        }
                        break;
                    }

                    case 2: {
                        final byte[] tmp = (byte[])buffer.elementAt( i );
                        for ( j = 0; j < rows; j++ ) {
                            tmp[ j ] = data.readByte();
                        }
                        break;
                    }

                    default:
                        throw new Exception( "Error - unknown datatype in binary CSV file: " + colTypes[ i ] );
                }
            }

            return headers;
        } catch ( final Exception e ) {
            // Callers get null on any failure, including an unknown type byte or a stream that
            // ends early.
            return null;
        } finally {
            try {
                // getResourceAsStream returns null for a missing resource, so close is guarded.
                if ( in != null ) {
                    in.close();
                }
            } catch ( final Exception e ) {
            }
        }
    }

    /**
     * Casts the column array; a column whose type byte was not 2 fails with ClassCastException.
     */
    private static byte[] byteColumn( final Vector buffer, final int col ) {
        return (byte[])buffer.elementAt( col );
    }

    /**
     * String counterpart of byteColumn; the column must have type 1.
     */
    private static String[] stringColumn( final Vector buffer, final int col ) {
        return (String[])buffer.elementAt( col );
    }
}
